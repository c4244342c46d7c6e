package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for Google Play Games Services, a sign-in service that is not served: a plain stand-in
 * that keeps, for the running app, whether the SDK was initialized and the player signed in.
 */
public final class PlayGamesSdk {
    static Context initializedApp;
    static Context signedInApp;

    public static void initialize(Context context) {
        initializedApp = context.getApplicationContext();
    }
}
