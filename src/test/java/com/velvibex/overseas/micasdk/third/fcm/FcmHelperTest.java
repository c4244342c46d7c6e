/*
 * Tests FcmHelper's notification-permission check and settings navigation, its permission request
 * on the first start, and the fid upload after user login: success, retries after failures, an fid
 * that arrives late, and cancelling uploads in flight on destroy. Uploads are counted by their
 * "uploadRequest request" log line, and what reached the server is read through
 * AccountServer.getKept. Main-thread work runs only when a test idles the looper, while the HTTP
 * calls run on IO threads and are awaited by polling.
 */
package com.velvibex.overseas.micasdk.third.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.velvibex.baselib.utils.LogCatU;
import com.velvibex.overseas.micasdk.SdkTestBase;
import com.velvibex.overseas.micasdk.repository.http.ApiClientAccount;
import com.velvibex.overseas.micasdk.server.AccountServer;
import com.velvibex.overseas.micasdk.third.gpgs.GooglePgsBridgeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmHelperTest extends SdkTestBase {
    private final FcmHelper fcmHelper = FcmHelper.getInstance();

    /**
     * Before the grant the callback gets false; after Robolectric grants POST_NOTIFICATIONS it
     * gets true. Idling runs any callback that was posted.
     */
    @Test
    public void notifyPermissionNeedsPostNotificationsFromApi33() {
        List<Boolean> results = new ArrayList<>();
        fcmHelper.checkIfNotifyPermissionEnabled(activity, results::add);
        mainLooper.idle();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fcmHelper.checkIfNotifyPermissionEnabled(activity, results::add);
        mainLooper.idle();
        assertEquals(List.of(false, true), results);
    }

    /**
     * With only the app-details screen resolvable, that intent is started with the package URI.
     * Once the app-notification-settings screen also resolves, that screen is chosen and gets the
     * package in EXTRA_APP_PACKAGE.
     */
    @Test
    public void opensAppNotificationSettingsElseAppDetails() {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        // Robolectric's package manager has to be told about each settings screen before that
        // screen counts as resolvable.
        makeResolvable(details);
        fcmHelper.openNotifyPermissionSettings(activity);
        mainLooper.idle();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // second launch.
        assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());

        makeResolvable(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        fcmHelper.openNotifyPermissionSettings(activity);
        mainLooper.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * The first init must register for messaging and request POST_NOTIFICATIONS; a second init
     * from a fresh activity, as after a restart, must request nothing.
     */
    @Test
    public void sdkInitRegistersAndAsksNotifyPermissionOnFirstStartOnly() {
        fcmHelper.onSdkInitSucc(activity);
        mainLooper.idle();
        assertTrue(logs(LogCatU.TAG).contains("register fid success"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        fcmHelper.onSdkInitSucc(restarted);
        mainLooper.idle();
        assertNull(shadowOf(restarted).getLastRequestedPermission());
    }

    /**
     * The id given to onRegistered is the one uploaded at login; a later onNewToken must not
     * replace it.
     */
    @Test
    public void registeredIdIsUploadedAfterLoginAndNewTokenLeavesIt() throws Exception {
        // Built and created through Robolectric so that the service has a context, as when Android
        // starts it.
        MicaOverseaFcmService service = Robolectric.buildService(MicaOverseaFcmService.class).create().get();
        service.onRegistered("fid-1");
        service.onNewToken("token-2");
        fcmHelper.onSdkUserLoginSucc(activity);
        mainLooper.idle();
        // Polled because the POST runs on an IO thread, not on the idled main looper.
        await(() -> "fid-1".equals(server.getKept(AccountServer.FCM_FID_PATH, activity.getPackageName())));
    }

    /**
     * With the server stopped every upload fails, and the helper is expected to make one try plus
     * three retries, each scheduled 3000 ms later on the main looper, and then stop.
     */
    @Test
    public void failedUploadIsRetriedThreeTimesThreeSecondsApart() throws Exception {
        // With the server stopped, each POST fails with a connection error instead of getting an
        // answer.
        server.stop();
        fcmHelper.onFcmRegistered("fid-1");
        fcmHelper.onSdkUserLoginSucc(activity);
        mainLooper.idle();
        for (int uploads = 1; uploads <= 4; uploads++) {
            final int expected = uploads;
            // Waits until the expected upload is logged and the next retry is queued on the main
            // looper; the next scheduled task time is zero when nothing is queued.
            await(() -> uploadCount() == expected && mainLooper.getNextScheduledTaskTime().toMillis() > 0);
            // 2999 ms must not yet fire the retry, and the 1 ms that follows reaches the 3000 ms
            // delay. For example, after the first upload the count stays at 1 here, and then
            // upload 2 starts.
            mainLooper.idleFor(Duration.ofMillis(2999));
            assertEquals(expected, uploadCount());
            mainLooper.idleFor(Duration.ofMillis(1));
        }
        // After the fourth failure no retry may be queued; the sleep gives a stray fifth upload
        // time to be logged if one were started.
        Thread.sleep(200);
        assertEquals(4, uploadCount());
        assertEquals(0, mainLooper.getNextScheduledTaskTime().toMillis());
    }

    /**
     * A null id is logged and nothing is sent; an id registered later must start the upload
     * without another login.
     */
    @Test
    public void noIdNoUploadUntilTheIdArrives() throws Exception {
        fcmHelper.onFcmRegistered(null);
        fcmHelper.onSdkUserLoginSucc(activity);
        mainLooper.idle();
        assertTrue(logs(LogCatU.TAG).contains("uploadRequest fid is null"));
        assertEquals(0, uploadCount());

        fcmHelper.onFcmRegistered("fid-late");
        mainLooper.idle();
        await(() -> "fid-late".equals(server.getKept(AccountServer.FCM_FID_PATH, activity.getPackageName())));
    }

    /**
     * A bare server socket accepts each connection but never answers, so an upload stays in flight
     * until a destroy call cancels it and the client closes the connection.
     */
    @Test
    public void destroyDisposesUploadsInFlight() throws Exception {
        // Port 0 picks a free loopback port, and the 5 s timeout makes accept fail the test if no
        // upload arrives, instead of hanging.
        try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            String silentUrl = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/";
            // Points the account client at the silent socket instead of the fixture's server.
            ApiClientAccount.getInstance().setBaseUrl(silentUrl);
            fcmHelper.onFcmRegistered("fid-1");
            fcmHelper.onSdkUserLoginSucc(activity);
            mainLooper.idle();
            assertClosedBy(silent, fcmHelper::onSdksGameMainActivityDestroy);

            // A new client: OkHttp 3.14.9 may keep retrying a call made on a client whose earlier
            // call was cancelled.
            ApiClientAccount.getInstance().setBaseUrl(silentUrl);
            // The second round checks the same cancellation for the Play Games auth code upload.
            requestAuthCodeAfterSignIn();
            assertClosedBy(silent, GooglePgsBridgeHelper.getInstance()::onSdksGameMainActivityDestroy);
        }
    }

    /**
     * The upload that the server socket accepted is closed by the client once destroy has run.
     */
    private static void assertClosedBy(ServerSocket silent, Runnable destroy) throws Exception {
        // Blocks until the upload connects; the read timeout fails the test if the client never
        // closes the connection.
        try (Socket upload = silent.accept()) {
            upload.setSoTimeout(5000);
            destroy.run();
            InputStream in = upload.getInputStream();
            // read returns -1 only when the client closes its side, which is taken as the sign
            // that destroy cancelled the call.
            while (in.read() != -1) {
                // the request, then the end of the stream
            }
        }
    }

    /**
     * Registers a made-up settings activity for the intent so that the intent resolves.
     */
    private void makeResolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "SettingsActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Counts the upload attempts logged so far.
     */
    private static int uploadCount() {
        return Collections.frequency(logs(LogCatU.TAG), "uploadRequest request");
    }
}
