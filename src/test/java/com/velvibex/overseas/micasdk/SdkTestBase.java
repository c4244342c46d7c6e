/*
 * Each test gets a fresh local account server, the account client pointed at it, and a started
 * activity; teardown ends both helpers' activity work and stops the server. Helpers drive the Play
 * Games sign-in and auth code path, poll for results produced on background threads, and read
 * logged messages by tag.
 */
package com.velvibex.overseas.micasdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velvibex.overseas.micasdk.repository.http.ApiClientAccount;
import com.velvibex.overseas.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.overseas.micasdk.server.AccountServer;
import com.velvibex.overseas.micasdk.third.fcm.FcmHelper;
import com.velvibex.overseas.micasdk.third.gpgs.GooglePgsBridgeHelper;
import com.velvibex.sdk.helper.goolgepgs.MTGooglePGSHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The game's side: an activity, and the account server stand-in that the SDK's init points the
 * account client at.
 */
public abstract class SdkTestBase {
    /**
     * Tests idle this looper to run the work that the SDK posts to the main thread, including
     * delayed work.
     */
    protected final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    protected AccountServer server;
    protected Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        // Must come after the server is created, because the base URL carries the port the server
        // just picked.
        ApiClientAccount.getInstance().setBaseUrl(server.getBaseUrl());
        // setup() takes the activity through create, start and resume, like a running game screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both helpers are singletons that outlive a test, so any uploads still in flight are
        // ended here and cannot reach the next test's server.
        FcmHelper.getInstance().onSdksGameMainActivityDestroy();
        GooglePgsBridgeHelper.getInstance().onSdksGameMainActivityDestroy();
        server.stop();
    }

    /**
     * The game's part of the auth code upload: the client id in the init params, Play Games init
     * and sign-in, then the request.
     */
    protected void requestAuthCodeAfterSignIn() {
        InterfaceImplHelper.getInstance().setInitParamExtendJson("{\"google_client_id\":\"client-1\"}");
        MTGooglePGSHelper.init(activity);
        MTGooglePGSHelper.signInGooglePlayGameService(activity);
        // Runs the main-thread work queued by init and sign-in before the server-side access
        // request is made.
        mainLooper.idle();
        GooglePgsBridgeHelper.getInstance().requestServerSideAccessAndUpload(activity);
        mainLooper.idle();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about 5 seconds in all, because uploads finish
        // on IO threads outside the looper; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static List<String> logs(String tag) {
        // Keeps only the message texts, for contains and frequency checks.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
