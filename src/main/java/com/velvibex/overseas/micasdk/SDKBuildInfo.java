/*
 * Exposes one constant version name, concatenated from fixed string parts.
 */
package com.velvibex.overseas.micasdk;

public class SDKBuildInfo {
    public static final String VERSION_NAME  = "v1.2.0-v" + "None" + "-" + "20261013_14";
}
