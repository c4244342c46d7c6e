package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games Services' sign-in result (see PlayGamesSdk).
 */
public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
