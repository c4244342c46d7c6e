package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Google Play Games Services' sign-in client (see PlayGamesSdk): signIn() signs the
 * player in at once, without any screen.
 */
public class GamesSignInClient {
    private final Context app;

    GamesSignInClient(Context app) {
        this.app = app;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        if (app != PlayGamesSdk.initializedApp) {
            return Tasks.forException(new IllegalStateException("PlayGamesSdk is not initialized"));
        }
        return Tasks.forResult(new AuthenticationResult(app == PlayGamesSdk.signedInApp));
    }

    public Task<AuthenticationResult> signIn() {
        if (app != PlayGamesSdk.initializedApp) {
            return Tasks.forException(new IllegalStateException("PlayGamesSdk is not initialized"));
        }
        PlayGamesSdk.signedInApp = app;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /**
     * A new one-time code made from the client id, for a signed-in player only.
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (app != PlayGamesSdk.signedInApp) {
            return Tasks.forException(new IllegalStateException("player is not signed in"));
        }
        return Tasks.forResult(Integer.toHexString(serverClientId.hashCode()) + "-" + UUID.randomUUID());
    }
}
