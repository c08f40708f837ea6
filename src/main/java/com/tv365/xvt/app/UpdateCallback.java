package com.tv365.xvt.app;

/**
 * Answer of SplashActivityTV's update check: whether the server has a newer version, its APK URL,
 * its change log and its version code.
 */
public interface UpdateCallback {
    void onResult(Boolean hasUpdate, String apkUrl, String changelog, Integer versionCode);
}
