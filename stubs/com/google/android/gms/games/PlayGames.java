package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for Google Play Games Services' entry point (see PlayGamesSdk).
 */
public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity.getApplicationContext());
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
