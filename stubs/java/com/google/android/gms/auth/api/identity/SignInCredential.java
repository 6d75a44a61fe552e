/*
 * Stand-in for Google Identity Services One Tap (com.google.android.gms:play-services-auth): the
 * credential of a completed sign-in. The stand-in never produces one.
 */
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    private final String id;
    private final String googleIdToken;

    public SignInCredential(String id, String googleIdToken) {
        this.id = id;
        this.googleIdToken = googleIdToken;
    }

    /** The account's email address. */
    public String getId() {
        return id;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
