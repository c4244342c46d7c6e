/*
 * Checks once, at class initialisation, whether MTGooglePGSHelper can be found, and records the
 * answer in isClassAvailable.
 */
package com.velvibex.overseas.micasdk.third.gpgs;

public class GPGSHelperClassWrapper {
    public static boolean isClassAvailable = false;

    static {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // false finds the class without initialising it; a miss leaves the flag false.
            Class.forName("com.velvibex.sdk.helper.goolgepgs.MTGooglePGSHelper", false, classLoader);
            isClassAvailable = true;
        } catch (ClassNotFoundException e) {
            // no class
        }
    }
}
