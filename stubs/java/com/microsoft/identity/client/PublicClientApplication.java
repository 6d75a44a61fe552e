/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal), which is not on Maven
 * Central and signs in against Microsoft's servers, out of reach here. It grants nothing: the
 * application it creates has no account (onAccountLoaded(null)), every interactive sign-in fails
 * with an MsalClientException, and sign-out succeeds. As in MSAL, callbacks come on the main thread.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;

public class PublicClientApplication {

    /** MSAL's error code for a failure it cannot name more closely. */
    static final String UNKNOWN_ERROR = "unknown_error";

    private PublicClientApplication() {
    }

    /** configFileResourceId (the MSAL JSON config) is not read: there is no server to configure. */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        onMain(() -> listener.onCreated(new SingleAccount()));
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class SingleAccount implements ISingleAccountPublicClientApplication {
        @Override
        public void getCurrentAccountAsync(CurrentAccountCallback callback) {
            onMain(() -> callback.onAccountLoaded(null));
        }

        @Override
        public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
            onMain(() -> callback.onError(new MsalClientException(UNKNOWN_ERROR,
                    "Microsoft sign-in is not available in this build (stand-in)")));
        }

        @Override
        public void signOut(SignOutCallback callback) {
            onMain(callback::onSignOut);
        }
    }
}
