/*
 * Stand-in for Google Identity Services One Tap (com.google.android.gms:play-services-auth): the
 * result of beginSignIn, the PendingIntent of the account chooser. The stand-in never produces one.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class BeginSignInResult {
    private final PendingIntent pendingIntent;

    public BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
