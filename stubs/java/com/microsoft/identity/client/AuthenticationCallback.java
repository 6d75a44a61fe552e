/*
 * Stand-in for Microsoft MSAL for Android (com.microsoft.identity.client:msal): the interactive
 * sign-in callback.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
