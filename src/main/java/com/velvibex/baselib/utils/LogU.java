/*
 * Builds the message with String.format from a pattern and its arguments, then logs it through
 * LogCatU at the same level; a mismatched pattern throws before anything is logged.
 */
package com.velvibex.baselib.utils;

/**
 * Formats with String.format, then logs as LogCatU does.
 */
public class LogU {
    public static void i(String format, Object... args) {
        LogCatU.i(String.format(format, args));
    }

    public static void w(String format, Object... args) {
        LogCatU.w(String.format(format, args));
    }

    public static void e(String format, Object... args) {
        LogCatU.e(String.format(format, args));
    }
}
