/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), with only the
 * member the app calls. The real package needs a configured Firebase project and Google's servers;
 * here the device's push registration token is made once per process and handed out as FCM would.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = "push-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The push registration token of this device. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
