/*
 * Stand-in for Google Identity Services One Tap (com.google.android.gms:play-services-auth), which is
 * not on Maven Central and signs in through Google Play services. Only the members the app calls.
 * It grants nothing: beginSignIn fails as One Tap does when the device has no matching Google
 * account, and no credential can be read from a result Intent. Tasks and ApiException are the real
 * play-services-tasks/-basement classes.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Identity {

    private Identity() {
    }

    public static SignInClient getSignInClient(Context context) {
        return new NoAccountSignInClient();
    }

    private static final class NoAccountSignInClient implements SignInClient {
        @Override
        public Task<BeginSignInResult> beginSignIn(BeginSignInRequest signInRequest) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.CANCELED, "Cannot find a matching credential.")));
        }

        @Override
        public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
            throw new ApiException(Status.RESULT_CANCELED);
        }
    }
}
