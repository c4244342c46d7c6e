/*
 * Sends the SDK's log lines to Android logcat at four levels, all under the one fixed TAG, so a
 * single tag filter shows every line.
 */
package com.velvibex.baselib.utils;

import android.util.Log;

/**
 * The SDK's logcat output, all under one tag.
 */
public class LogCatU {
    /**
     * Public so that tests can collect these lines from Robolectric's ShadowLog by this tag.
     */
    public static final String TAG = "mica_sdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
