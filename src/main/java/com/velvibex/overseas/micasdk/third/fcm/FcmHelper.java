/*
 * Registers the device with Firebase messaging, asks once for notification permission, and uploads
 * the registration id to the account server after a user logs in, retrying failed uploads.
 * onSdkInitSucc starts registration and the first-start permission request. The id reaches
 * onFcmRegistered, which caches it and, if a login activity is already remembered, runs
 * onSdkUserLoginSucc again. That method stores the activity, resets the retry counter and calls
 * uploadRequest, whose failure paths go through retryUpLoad. Most work is posted to a main-looper
 * handler, so retryTimeInt only changes on the main thread; onSdksGameMainActivityDestroy disposes
 * upload subscriptions and forgets the activity.
 */
package com.velvibex.overseas.micasdk.third.fcm;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.velvibex.baselib.utils.LogCatU;
import com.velvibex.baselib.utils.LogU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.overseas.micasdk.repository.http.ApiClientAccount;
import com.velvibex.overseas.micasdk.repository.http.response.Response;
import com.velvibex.overseas.micasdk.repository.sharedpf.ConfigsHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashSet;

public class FcmHelper {
    /**
     * Handler bound to the main looper. The permission, registration, login and retry paths post
     * their work here, so permission APIs, activity starts and the retry counter run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Number of retries allowed after a failed upload. With 3, one login can produce up to four
     * uploads: the first attempt plus three retries.
     */
    private final int retry_upload_times_max = 3;
    /**
     * Delay of 3000 ms before each scheduled retry checks the counter and uploads again.
     */
    private final int retry_upload_delay_ms = 1000 * 3;
    /**
     * Retries used in the current upload cycle; set back to 0 on each login and when the maximum
     * is reached.
     */
    private int retryTimeInt = 0;

    /**
     * Subscriptions of started uploads, kept so destroy can dispose them. Entries are not removed
     * when an upload completes, so the set grows by one per upload until clearDisposable runs.
     */
    private final HashSet<Disposable> disposableSet = new HashSet<>();

    /**
     * Latest id given to onFcmRegistered; uploadRequest returns without a request while it is null
     * or empty.
     */
    @Nullable
    private String fcmInstallationId;

    /**
     * The activity of the last login, until onSdksGameMainActivityDestroy; an id that arrives after
     * the login is uploaded with it.
     */
    @Nullable
    private Activity loginActivity;

    /**
     * Lazy-holder singleton: the instance is created by class initialisation when SingleHolder is
     * first used, on the first call here.
     */
    public static FcmHelper getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final FcmHelper INSTANCE = new FcmHelper();
    }

    private FcmHelper() {
    }


    /**
     * Answers asynchronously: the check runs on the main thread and the result is passed to the
     * callback there. It is true only when app notifications are enabled and, on API 33 and above,
     * POST_NOTIFICATIONS is granted.
     */
    public void checkIfNotifyPermissionEnabled(final Context context, final OnCheckedPermission onCheckedPermission) {
        LogCatU.i("isNotifyPermissionEnabled");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean notifyAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled();// 通知权限状态检查
                    LogCatU.i("isNotifyPermissionEnabled: notifyAllowed " + notifyAllowed);
                    boolean allowed = notifyAllowed;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// 33开始，需要补充POST_NOTIFICATIONS权限检查
                        LogCatU.i("isNotifyPermissionEnabled: 33+ ");
                        boolean has = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                        LogCatU.i("isNotifyPermissionEnabled: 33+ has=" + has);
                        // Example: on API 34 with notifications enabled but POST_NOTIFICATIONS not
                        // granted, true && false gives false.
                        allowed = notifyAllowed && has;
                    }

                    LogCatU.i("isNotifyPermissionEnabled: " + allowed);
                    onCheckedPermission.onChecked(allowed);
                } catch (Exception e) {
                    LogCatU.e("isNotifyPermissionEnabled: e = " + e);
                    // A failed check is reported as false, so the callback is still invoked
                    // exactly once.
                    onCheckedPermission.onChecked(false);
                }
            }
        });
    }

    public void openNotifyPermissionSettings(final Activity activity) {
        LogCatU.i("openNotifyPermissionSettings");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null activity makes the call a silent no-op.
                if (activity != null) {
                    final String packageName = activity.getPackageName();
                    LogCatU.i("openNotifyPermissionSettings: pN");
                    try {
                        // 创建Intent跳转到系统设置的应用通知设置
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8.0及以上版本
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                            LogCatU.i("openNotifyPermissionSettings: 8.0+");
                        } else {
                            intent = createAppDetailsIntent(packageName);
                            LogCatU.i("openNotifyPermissionSettings: 7.1-");
                        }

                        LogCatU.i("openNotifyPermissionSettings: intent");
                        startActivitySafely(activity, intent);
                    } catch (Exception e) {
                        LogCatU.w("openNotifyPermissionSettings: e = " + e);
                        // On API 26 and above this falls back to the app details page; below 26
                        // the first attempt already used that page. A second failure is only
                        // logged.
                        try {
                            // 如果失败，尝试跳转到应用详情页面
                            LogCatU.i("openNotifyPermissionSettings: 7.1- fallback");
                            startActivitySafely(activity, createAppDetailsIntent(packageName));
                        } catch (Exception e1) {
                            LogCatU.e("openNotifyPermissionSettings: e = " + e1);
                        }
                    }
                }
            }
        });

    }

    /**
     * 缓存 FcmInstallationId，登录成功后 (onSdkUserLoginSucc) 上传；登录后才到的 id 立即上传。
     */
    public void onFcmRegistered(@Nullable String fcmInstallationId) {
        // A null id also overwrites the cache, which stops later uploads until a non-empty id
        // arrives.
        this.fcmInstallationId = fcmInstallationId;
        // loginActivity is set once a login's posted task has run, so an id arriving after login
        // goes through the login path: the counter is reset and the new id is uploaded.
        if (loginActivity != null) {
            onSdkUserLoginSucc(loginActivity);
        }
    }

    /**
     * The registration task's result is only logged; the id reaches this class through
     * onFcmRegistered. Any exception thrown while starting the work is caught and logged.
     */
    public void onSdkInitSucc(final Activity gameMainActivity) {
        LogCatU.i("onSdkInitSucc");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogCatU.i("register fid");
                    LogCatU.d("register fid thread: " + Thread.currentThread().getName());
                    // 从 FCM 获取设备令牌
                    FirebaseMessaging.getInstance().register().addOnCompleteListener(task -> {
                        try {
                            if (task.isSuccessful()) {
                                LogCatU.i("register fid success");
                            } else {
                                LogCatU.w("register fid failed 1：" + task.getException());
                            }
                        } catch (Exception e1) {
                            LogCatU.e("register fid failed 2: " + e1);
                        }
                    });

                    // 拉通知权限
                    LogCatU.i("request notify permission");
                    // Runs without waiting for registration, because the task completes later
                    // through its listener.
                    requestNotifyPermissionOnlyFirstStart(gameMainActivity);

                } catch (Exception e) {
                    LogCatU.e("register fid failed 3: " + e);
                }
            }
        });
    }

    /**
     * 只有登录成功了，才会进行上传。
     */
    public void onSdkUserLoginSucc(final Activity gameMainActivity) {
        LogCatU.i("onSdkUserLoginSucc");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Remembering the activity lets a later id trigger its own upload. Resetting the
                // counter gives every login, or late id, a fresh three retries. If no id is cached
                // yet, uploadRequest returns at once.
                loginActivity = gameMainActivity;
                retryTimeInt = 0;
                uploadRequest(gameMainActivity);
            }
        });
    }

    /**
     * Disposes subscriptions and forgets the login's activity. Retries already posted to mainHandler
     * still run and can start a new upload.
     */
    public void onSdksGameMainActivityDestroy() {
        // Cleared first, so an id arriving afterwards is only cached and not uploaded.
        loginActivity = null;
        clearDisposable();
    }


    /**
     * Android 13设备上，通知权限检查
     * android.permission.POST_NOTIFICATIONS
     */
    private void requestNotifyPermissionOnlyFirstStart(final Activity gameMainActivity) {
        // Runs on the main thread because requestPermissions needs the activity.
        LogCatU.i("requestNotifyPermissionOnlyFirstStart");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hadRequestNotifyPermission = ConfigsHelper.getInstance().isHadRequestNotifyPermission(gameMainActivity);
                    // The flag comes from ConfigsHelper. Once it is set, the request is never made
                    // again on this install, whatever the user answered.
                    if (hadRequestNotifyPermission) {
                        LogCatU.i("hadNotifyPermission");
                        return;
                    }

                    // Below API 33 no dialog is shown, yet the flag is still written, so such a
                    // device records the request as done.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        LogCatU.i("requestNotifyPermissionOnlyFirstStart: to request");
                        ActivityCompat.requestPermissions(gameMainActivity,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                1001 // 权限请求码
                        );
                    }
                    LogCatU.i("requestNotifyPermissionOnlyFirstStart: requested");

                    // Skipped when requestPermissions throws, because control jumps to the catch,
                    // so the request is tried again on the next start.
                    ConfigsHelper.getInstance().setHadRequestNotifyPermission(gameMainActivity);
                } catch (Exception e) {
                    LogCatU.e("requestNotifyPermissionOnlyFirstStart: e = " + e);
                }
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    private Intent createAppDetailsIntent(String packageName) {
        LogCatU.i("createAppDetailsIntent");
        // A package: URI with this action opens the given app's system details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    /**
     * Resolves the intent before starting it. A non-activity context needs FLAG_ACTIVITY_NEW_TASK
     * to start an activity. When nothing resolves, it throws ActivityNotFoundException, so the
     * caller's catch takes its fallback.
     */
    private void startActivitySafely(Context context, Intent intent) {
        LogCatU.i("startActivitySafely");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (!(context instanceof Activity)) {
                // 如果不是Activity上下文，需要添加此标志
                LogCatU.i("startActivitySafely: add FLAG_ACTIVITY_NEW_TASK");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            LogCatU.i("startActivitySafely: startActivity");
            context.startActivity(intent);
        } else {
            LogCatU.e("startActivitySafely: No Activity found to handle intent");
            throw new ActivityNotFoundException("No Activity found to handle intent: " + intent);
        }
    }

    private void uploadRequest(Activity gameMainActivity) {
        LogCatU.i("upload fid Request");
        // The id is read when each call runs, so a retry sends whatever id is cached at that
        // moment.
        if (StringU.isNullOrEmpty(fcmInstallationId)) {
            LogCatU.w("uploadRequest fid is null");
            return;
        }

        LogCatU.i("uploadRequest request");

        //// 上传令牌到服务端
        ApiClientAccount.getInstance().uploadUserFcmFid(gameMainActivity, fcmInstallationId)
                .subscribe(new Observer<Response<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<JsonObject> jsonObjectResponse) {
                        try {
                            // A successful response ends the cycle with no further action; only an
                            // unsuccessful response leads to a retry.
                            if (!jsonObjectResponse.isSuccess()) {
                                LogU.e("uploadRequest request, fail:\ncode:%s\nmsg:%s", jsonObjectResponse.getCode(), jsonObjectResponse.getMsg());

                                retryUpLoad(gameMainActivity);
                            }
                        } catch (Exception e) {
                            LogCatU.e("uploadRequest request, Exception, e : " + e);

                            // An exception while reading the response is handled like a failed
                            // response.
                            retryUpLoad(gameMainActivity);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogCatU.e("uploadRequest request, onError , e : " + e);

                        // Each failure path schedules exactly one delayed retry.
                        retryUpLoad(gameMainActivity);
                    }

                    @Override
                    public void onComplete() {
                        LogCatU.i("uploadRequest request, onComplete");
                    }
                });
    }

    /**
     * The counter is checked when the delayed task runs, not when it is posted. Trace: failures at
     * counts 0, 1 and 2 upload again, and the counter rises to 3; the next failure finds 3 >= 3,
     * resets it to 0 and stops.
     */
    private void retryUpLoad(final Activity gameMainActivity) {
        LogU.i("retryUpLoad request, [retry] ............");
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retryTimeInt >= retry_upload_times_max) {
                    retryTimeInt = 0;
                    return;
                }

                retryTimeInt++;
                uploadRequest(gameMainActivity);
            }
        }, retry_upload_delay_ms);
    }

    private void addDisposable(Disposable disposable) {
        disposableSet.add(disposable);
    }

    /**
     * Skips subscriptions that are already disposed, then empties the set so later uploads start
     * tracking afresh.
     */
    private void clearDisposable() {
        if (disposableSet != null) {
            if (!disposableSet.isEmpty()) {
                for (Disposable disposable : disposableSet) {
                    if (disposable != null) {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                }
                disposableSet.clear();
            }
        }
    }


    /**
     * Receives the result of checkIfNotifyPermissionEnabled on the main thread; it is false
     * whenever the check threw.
     */
    public interface OnCheckedPermission {
        void onChecked(boolean allowed);
    }
}
