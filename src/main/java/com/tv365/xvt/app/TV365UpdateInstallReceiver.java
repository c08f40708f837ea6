/*
 * After this app itself has been replaced by an update, removes leftover download files and clears
 * the stored update state. It deletes the file recorded as the pending APK path, then deletes any
 * ".download" files in the "update" directory under getFilesDir. Last, it empties the
 * tv365_update_state preferences.
 */
package com.tv365.xvt.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

import kotlin.text.StringsKt;

public final class TV365UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(
            Context context, Intent intent) {
        if (intent != null && "android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && "package".equals(data.getScheme())) {
                // The action, the "package" scheme and this app's own package name must all match,
                // so replacements of other packages are ignored.
                if (context.getPackageName().equals(data.getSchemeSpecificPart())) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(
                            "tv365_update_state", Context.MODE_PRIVATE);
                    String pendingApkPath = sharedPreferences
                            .getString("pending_apk_path", null);
                    // A null or blank path skips the deletion, and any error while deleting is
                    // ignored.
                    if (pendingApkPath != null && !StringsKt.isBlank(pendingApkPath)) {
                        try {
                            new File(pendingApkPath).delete();
                        } catch (Exception ignored) {
                        }
                    }

                    try {
                        File[] files = new File(
                                context.getFilesDir(), "update").listFiles();
                        // listFiles returns null when the directory does not exist, and then
                        // nothing is deleted.
                        if (files != null) {
                            for (File file : files) {
                                // Only files ending in ".download" are removed; other files in the
                                // update directory are left in place.
                                if (StringsKt.endsWith(file.getName(), ".download", true)) {
                                    file.delete();
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // The clear runs even if the deletions failed, so the pending path is always
                    // forgotten after a matching replace.
                    sharedPreferences.edit().clear().apply();
                }
            }
        }
    }
}
