package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service, which Android starts for the push servers: a
 * plain stand-in whose callbacks do nothing until a subclass overrides them.
 */
public class FirebaseMessagingService extends Service {
    public void onRegistered(String token) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
