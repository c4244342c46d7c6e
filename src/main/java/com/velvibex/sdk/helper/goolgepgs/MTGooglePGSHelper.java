/*
 * Wraps the Google Play Games Services client so game code can sign in, unlock or increment
 * achievements, open the achievements screen and request a server auth code. Every public method
 * only posts its work to the main thread and returns at once, so callers may use any thread but
 * get no result from the call itself. Results arrive through log lines, toasts or the listener.
 * Posted jobs run in the order they are posted, so calling init first from one thread puts SDK
 * initialization ahead of later requests from that thread.
 */
package com.velvibex.sdk.helper.goolgepgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnSuccessListener;

public class MTGooglePGSHelper {
    private static final String TAG = "mica_sdk_pgs_helper";//用于调试的TAG
    /**
     * Shared by all methods; because it is bound to the main looper, the SDK calls, toasts and
     * activity launches below all run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to startActivityForResult; the activity's own onActivityResult receives this code
     * when the achievements screen closes.
     */
    private static final int RC_ACHIEVEMENT_UI = 759003; // 成就展示弹框请求码

    public static void init(final Context context) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "initialize PlayGamesSdk");
                // A null context is logged and skipped rather than thrown, matching the other
                // methods' guard style.
                if (null == context) {
                    Log.w(TAG, "initialize PlayGamesSdk error, context is null");
                    return;
                }
                // 初始化sdk
                PlayGamesSdk.initialize(context);
            } catch (Exception e) {
                // Exceptions are logged and swallowed here, so a failed initialization is visible
                // only in the log.
                Log.w(TAG, "initialize PlayGamesSdk error, e:" + e);
            }
        });
    }


    public static void unlockAchievement(final Activity gameMainAct, final String achievementId) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "unlockAchievement");
                if (null == gameMainAct) {
                    Log.w(TAG, "unlockAchievement error, gameMainAct is null");
                    return;
                }

                if (null == achievementId || achievementId.isEmpty()) {
                    Log.w(TAG, "unlockAchievement error, achievementId is null or empty");
                    return;
                }

                // Fire-and-forget: the returned task is not observed, so a failure after the
                // request is sent never reaches the catch below.
                PlayGames.getAchievementsClient(gameMainAct).unlock(achievementId);
            } catch (Exception e) {
                Log.w(TAG, "unlockAchievement error, e:" + e);
            }
        });
    }

    public static void incrementAchievement(final Activity gameMainAct, final String achievementId, final int stepCount) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "incrementAchievement, stepCount:" + stepCount);
                if (null == gameMainAct) {
                    Log.w(TAG, "incrementAchievement error, gameMainAct is null");
                    return;
                }

                if (null == achievementId || achievementId.isEmpty()) {
                    Log.w(TAG, "incrementAchievement error, achievementId is null or empty");
                    return;
                }

                // stepCount is passed through unchecked; for example, a value of 3 adds three
                // steps on the service side.
                PlayGames.getAchievementsClient(gameMainAct).increment(achievementId, stepCount);
            } catch (Exception e) {
                Log.w(TAG, "incrementAchievement error, e:" + e);
            }
        });
    }

    // 进行登录验证（即google play game service 登录）
    public static void signInGooglePlayGameService(final Activity gameMainAct) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "signInGooglePlayGameService");
                if (null == gameMainAct) {
                    Log.w(TAG, "signInGooglePlayGameService error, gameMainAct is null");
                    return;
                }

                final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(gameMainAct);
                // A failed isAuthenticated task counts as not authenticated, so it also leads to
                // the explicit signIn call below.
                gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                    boolean isAuthenticated = (isAuthenticatedTask.isSuccessful() &&
                            isAuthenticatedTask.getResult().isAuthenticated());
                    Log.i(TAG, "signInGooglePlayGameService isAuthenticated: " + isAuthenticated);
                    if (isAuthenticated) {
                        // The success toast appears only when the player was already signed in; a
                        // fresh successful signIn only logs.
                        Toast.makeText(gameMainAct, "Google Play Games Services login successful.", Toast.LENGTH_SHORT).show();
                    } else {
                        // 验证失败，发起验证处理逻辑
                        try {
                            // signIn may show the Play Games sign-in UI for the current activity;
                            // its outcome is checked in this callback.
                            gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                                if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()) {
                                    Log.i(TAG, " gamesSignInClient.signIn isSuccessful isAuthenticated");
                                    // 验证成功
                                } else {
                                    // Both a failed task and a completed task that is not
                                    // authenticated show this toast.
                                    Toast.makeText(gameMainAct, "Google Play Games Services login failed.", Toast.LENGTH_SHORT).show();
                                    Log.i(TAG, " gamesSignInClient.signIn login failed");
                                    // 验证失败
                                }
                            });
                        } catch (Exception e) {
                            Log.w(TAG, "signInGooglePlayGameService -- gamesSignInClient.signIn error, e:" + e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "signInGooglePlayGameService error, e:" + e);
            }
        });
    }

    // 弹窗展示成就
    public static void showAchievements(final Activity gameMainAct) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "showAchievements");
                // gameMainAct is not null-checked here; any exception thrown while building the
                // request is logged by the outer catch. Only the success path is listened to, so a
                // failed intent request produces no callback.
                PlayGames.getAchievementsClient(gameMainAct).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Log.i(TAG, "showAchievements onSuccess, then startAct achievement ui");
                        try {
                            // The intent from the SDK is launched with RC_ACHIEVEMENT_UI so the
                            // host activity can tell this result apart from its other results.
                            gameMainAct.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        } catch (Exception e) {
                            Log.w(TAG, "startAct achievement ui, e:" + e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "showAchievements, e:" + e);
            }
        });
    }

    // 请求服务端授权码，结果经 listener 回调
    public static void requestServerSideAccess(final Activity gameMainAct, final String clientId, final boolean forceRefreshToken, final OnRequestServerSideAccessListener listener) {
        mainHandler.post(() -> {
            try {
                Log.i(TAG, "requestServerSideAccess");
                // The listener is called only from the completion callback; if this line throws
                // before a task exists, only the log line below records it.
                PlayGames.getGamesSignInClient(gameMainAct).requestServerSideAccess(clientId, forceRefreshToken).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.i(TAG, "requestServerSideAccess onSuccess");
                        // getResult() holds the auth code string, which is handed straight to the
                        // caller.
                        listener.onSuccess(task.getResult());
                    } else {
                        Log.w(TAG, "requestServerSideAccess onFailure, e:" + task.getException());
                        listener.onFailure();
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "requestServerSideAccess error, e:" + e);
            }
        });
    }

    /**
     * Callback for requestServerSideAccess: each completed task calls exactly one of these,
     * onSuccess with the code or onFailure with no details.
     */
    public interface OnRequestServerSideAccessListener {
        void onSuccess(String authCode);

        void onFailure();
    }

}
