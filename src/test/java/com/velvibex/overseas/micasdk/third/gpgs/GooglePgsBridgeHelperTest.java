/*
 * Tests the Play Games bridge: MTGooglePGSHelper's init, sign-in toasts, achievements calls and
 * achievements screen, and GooglePgsBridgeHelper's request for a server auth code and its upload,
 * against sign-in and achievements clients that answer at once. The upload needs a client id from
 * the init params' extend JSON and a signed-in player; without either, nothing reaches the server.
 * The bridge helper logs under the mica_sdk_pgs_helper tag, which is read here apart from
 * LogCatU's tag.
 */
package com.velvibex.overseas.micasdk.third.gpgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.velvibex.baselib.utils.LogCatU;
import com.velvibex.overseas.micasdk.SDKBuildInfo;
import com.velvibex.overseas.micasdk.SdkTestBase;
import com.velvibex.overseas.micasdk.sdk.InterfaceImplHelper;
import com.velvibex.overseas.micasdk.server.AccountServer;
import com.velvibex.sdk.helper.goolgepgs.MTGooglePGSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePgsBridgeHelperTest extends SdkTestBase {
    /**
     * A null context is logged and leaves Play Games uninitialized, so isAuthenticated returns a
     * failed task; init with the activity makes the same check succeed.
     */
    @Test
    public void initStartsPlayGamesAndLogsNullContext() {
        MTGooglePGSHelper.init(null);
        mainLooper.idle();
        assertTrue(logs("mica_sdk_pgs_helper").contains("initialize PlayGamesSdk error, context is null"));
        // The returned task is already complete, so it can be checked without waiting.
        assertFalse(PlayGames.getGamesSignInClient(activity).isAuthenticated().isSuccessful());

        MTGooglePGSHelper.init(activity);
        mainLooper.idle();
        assertTrue(PlayGames.getGamesSignInClient(activity).isAuthenticated().isSuccessful());
    }

    /**
     * The test expects no toast after the first sign-in and the success toast after a second
     * sign-in, when the player is already signed in.
     */
    @Test
    public void signedInPlayerSeesLoginSuccessful() {
        MTGooglePGSHelper.init(activity);
        MTGooglePGSHelper.signInGooglePlayGameService(activity);
        mainLooper.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        MTGooglePGSHelper.signInGooglePlayGameService(activity);
        mainLooper.idle();
        assertEquals("Google Play Games Services login successful.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without init the sign-in client's tasks fail, which must show the failure toast.
     */
    @Test
    public void signInWithoutInitShowsLoginFailed() {
        MTGooglePGSHelper.signInGooglePlayGameService(activity);
        mainLooper.idle();
        assertEquals("Google Play Games Services login failed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The empty id is logged and never reaches the achievements client; the other two calls arrive
     * in order, as the client's own log lines show.
     */
    @Test
    public void achievementsReachTheClientAndEmptyIdIsDropped() {
        MTGooglePGSHelper.unlockAchievement(activity, "");
        MTGooglePGSHelper.unlockAchievement(activity, "ach_unlock");
        MTGooglePGSHelper.incrementAchievement(activity, "ach_steps", 5);
        mainLooper.idle();
        assertTrue(logs("mica_sdk_pgs_helper").contains("unlockAchievement error, achievementId is null or empty"));
        assertEquals(List.of("unlock ach_unlock", "increment ach_steps by 5"), logs(AchievementsClient.TAG));
    }

    @Test
    public void showAchievementsStartsScreenForResult() {
        MTGooglePGSHelper.showAchievements(activity);
        mainLooper.idle();
        // If the screen were started without asking for a result, getNextStartedActivityForResult
        // would return null and this line would throw.
        assertEquals(759003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /**
     * The kept code starts with the hex of the client id's hashCode, which shows that the uploaded
     * code was made for client-1.
     */
    @Test
    public void serverAuthCodeIsUploaded() throws Exception {
        requestAuthCodeAfterSignIn();
        // Polled because the upload finishes on an IO thread.
        await(() -> server.getKept(AccountServer.GPGS_AUTH_CODE_PATH, activity.getPackageName()) != null);
        assertTrue(server.getKept(AccountServer.GPGS_AUTH_CODE_PATH, activity.getPackageName()).startsWith(Integer.toHexString("client-1".hashCode()) + "-"));
    }

    /**
     * Text that is not JSON gives no client id, so no request is made. With a valid id but no
     * sign-in, the server-side access request fails and no upload is logged.
     */
    @Test
    public void noClientIdOrNotSignedInUploadsNothing() throws Exception {
        // getValueFromInitParamExtendJson fails to parse this text and returns null.
        InterfaceImplHelper.getInstance().setInitParamExtendJson("not json");
        GooglePgsBridgeHelper.getInstance().requestServerSideAccessAndUpload(activity);
        mainLooper.idle();
        assertTrue(logs(LogCatU.TAG).contains("GooglePgsBridgeHelper google client id is null or empty"));
        assertFalse(logs("mica_sdk_pgs_helper").contains("requestServerSideAccess"));

        InterfaceImplHelper.getInstance().setInitParamExtendJson("{\"google_client_id\":\"client-1\"}");
        GooglePgsBridgeHelper.getInstance().requestServerSideAccessAndUpload(activity);
        mainLooper.idle();
        assertTrue(logs(LogCatU.TAG).contains("GooglePgsBridgeHelper requestServerSideAccessAndUpload onFailure"));
        assertFalse(logs(LogCatU.TAG).contains("GooglePgsBridgeHelper upload request"));
    }

    /**
     * Checks only the prefix of the version name, so the rest of it may vary.
     */
    @Test
    public void versionName() {
        assertTrue(SDKBuildInfo.VERSION_NAME.startsWith("v1.2.0-v"));
    }
}
