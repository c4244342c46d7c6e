package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs the push servers: a plain
 * stand-in whose register() completes at once. The id itself reaches the app through
 * FirebaseMessagingService.onRegistered, which Android calls.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> register() {
        return Tasks.forResult(null);
    }
}
