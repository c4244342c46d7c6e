package com.velvibex.overseas.micasdk.config.enums;

/**
 * Keys of the third-party settings in the init params' extend JSON.
 */
public enum ThirdPartParamsKey {
    GOOGLE_CLIENT_ID("google_client_id");

    private final String key;

    ThirdPartParamsKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
