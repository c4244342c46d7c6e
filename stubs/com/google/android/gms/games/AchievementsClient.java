package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play Games Services' achievements client (see PlayGamesSdk): it logs what it
 * gets under TAG.
 */
public class AchievementsClient {
    public static final String TAG = "PlayGamesAchievements";

    public void unlock(String id) {
        Log.i(TAG, "unlock " + id);
    }

    public void increment(String id, int numSteps) {
        Log.i(TAG, "increment " + id + " by " + numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
