package com.velvibex.overseas.micasdk.sdk;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velvibex.baselib.utils.LogCatU;

/**
 * Holds what the game handed over at SDK init.
 */
public class InterfaceImplHelper {
    @Nullable
    private String initParamExtendJson;

    public static InterfaceImplHelper getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final InterfaceImplHelper INSTANCE = new InterfaceImplHelper();
    }

    private InterfaceImplHelper() {
    }

    /**
     * Called by the SDK's init with the extend JSON of the game's init params.
     */
    public void setInitParamExtendJson(@Nullable String initParamExtendJson) {
        this.initParamExtendJson = initParamExtendJson;
    }

    /**
     * The key's string in the extend JSON; null when the key is absent or the extend is not JSON.
     */
    @Nullable
    public String getValueFromInitParamExtendJson(String key) {
        try {
            JsonElement value = JsonParser.parseString(initParamExtendJson).getAsJsonObject().get(key);
            return null == value || value.isJsonNull() ? null : value.getAsString();
        } catch (Exception e) {
            LogCatU.w("getValueFromInitParamExtendJson error, e: " + e);
            return null;
        }
    }
}
