/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not on Maven
 * Central and reports to Google's servers. Only the members the app calls: the name of each custom key
 * set is written to the log (tag "FirebaseCrashlytics"; not its value, which the app fills with the
 * user's email) and nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "custom key " + key + " set");
    }
}
