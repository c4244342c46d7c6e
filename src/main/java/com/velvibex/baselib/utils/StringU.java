/*
 * Null-safe empty check; a string of only spaces counts as non-empty.
 */
package com.velvibex.baselib.utils;

public class StringU {
    public static boolean isNullOrEmpty(String str) {
        return null == str || str.isEmpty();
    }
}
