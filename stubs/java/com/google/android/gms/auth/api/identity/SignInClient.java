/*
 * Stand-in for Google Identity Services One Tap (com.google.android.gms:play-services-auth): the
 * sign-in client, with only the members the app calls. See Identity.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public interface SignInClient {
    Task<BeginSignInResult> beginSignIn(BeginSignInRequest signInRequest);

    SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException;
}
