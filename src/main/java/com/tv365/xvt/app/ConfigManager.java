/*
 * Supplies the app's remote endpoint URLs. Most of them are kept as Base64 literals and decoded on
 * every call, while the two update URLs are plain constants returned as they are. The config and
 * premium URLs add a file name to the decoded base URL.
 */
package com.tv365.xvt.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * QUẢN LÝ CẤU HÌNH
 */
public final class ConfigManager {

    private static final String BASE_URL_B64 = "aHR0cHM6Ly90djM2NS12bi5naXRodWIuaW8vVFYzNjUvdjgv";
    private static final String DATA_URL_B64 = "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL1RWMzY1LVZOL1RWMzY1LURBVEEvbWFpbi8=";
    private static final String UPDATE_MOBILE_URL = "https://updates.example/main/update.json";
    private static final String UPDATE_TV_URL = "https://updates.example/main/update_tv.json";
    private static final String QR_URL_B64 = "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL1RWMzY1LVZOL1RWMzY1L21haW4vUVJfQURNSU4uanBn";

    private ConfigManager() {}

    /**
     * Flag 0 is Base64.DEFAULT, and the decoded bytes are read as UTF-8; a malformed literal makes
     * Base64.decode throw IllegalArgumentException.
     */
    private static String decode(String encoded) {
        return new String(Base64.decode(encoded, 0), StandardCharsets.UTF_8);
    }

    /**
     * Decodes a literal identical to BASE_URL_B64, so the constant and this literal must be
     * changed together.
     */
    public static String getBaseUrl() {
        return decode(
                "aHR0cHM6Ly90djM2NS12bi5naXRodWIuaW8vVFYzNjUvdjgv");
    }

    /**
     * Built from getBaseUrl, so changing the base also moves getPremiumApi.
     */
    public static String getConfigUrl() {
        return getBaseUrl() + "config.json";
    }

    public static String getPremiumApi() {
        return getBaseUrl() + "premium.json";
    }

    public static String getUpdateUrl() {
        return UPDATE_MOBILE_URL;
    }

    public static String getTvUpdateUrl() {
        return UPDATE_TV_URL;
    }

    /**
     * Uses the same literal as DATA_URL_B64, with the file name appended after decoding.
     */
    public static String getM3uUrl() {
        return new StringBuilder().append(decode(
                "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL1RWMzY1LVZOL1RWMzY1LURBVEEvbWFpbi8=")).append(
                "error.m3u").toString();
    }

    /**
     * Uses the same literal as QR_URL_B64, decoded on each call.
     */
    public static String getQrUrl() {
        return decode(
                "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL1RWMzY1LVZOL1RWMzY1L21haW4vUVJfQURNSU4uanBn");
    }
}
