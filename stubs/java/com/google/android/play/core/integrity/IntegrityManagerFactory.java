/*
 * Stand-in for the Play Integrity API (com.google.android.play:integrity). The real library asks the
 * Play Store app on the device for an attestation, which a desktop JVM has not got; this stand-in
 * attests nothing. Only the members the app calls. See StandardIntegrityManager.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {

    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager.Unavailable();
    }
}
