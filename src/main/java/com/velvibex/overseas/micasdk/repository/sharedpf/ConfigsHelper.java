/*
 * Keeps one persistent flag, whether the notification permission was already asked for, in a
 * private preferences file; the shown code can set it but never clears it.
 */
package com.velvibex.overseas.micasdk.repository.sharedpf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's flags, kept in the app's SharedPreferences so that they last across restarts.
 */
public class ConfigsHelper {
    private static final String SP_NAME = "mica_sdk_configs";
    private static final String KEY_HAD_REQUEST_NOTIFY_PERMISSION = "had_request_notify_permission";

    public static ConfigsHelper getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final ConfigsHelper INSTANCE = new ConfigsHelper();
    }

    private ConfigsHelper() {
    }

    /**
     * Returns false when the flag was never written, as on a first run or after the app's data is
     * cleared.
     */
    public boolean isHadRequestNotifyPermission(Context context) {
        return getSp(context).getBoolean(KEY_HAD_REQUEST_NOTIFY_PERMISSION, false);
    }

    public void setHadRequestNotifyPermission(Context context) {
        // apply() updates memory at once and writes to disk in the background, so the next read
        // already returns true.
        getSp(context).edit().putBoolean(KEY_HAD_REQUEST_NOTIFY_PERMISSION, true).apply();
    }

    private SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
