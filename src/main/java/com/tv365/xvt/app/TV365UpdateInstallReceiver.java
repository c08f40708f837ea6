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

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TV365UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(
            Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null,
                "android.intent.action.PACKAGE_REPLACED")) {
            Uri data = intent.getData();
            if (Intrinsics.areEqual(data != null ? data.getScheme() : null, "package")) {
                Uri data2 = intent.getData();
                // The action, the "package" scheme and this app's own package name must all match,
                // so replacements of other packages are ignored.
                if (Intrinsics.areEqual(
                        data2 != null ? data2.getSchemeSpecificPart() : null,
                        context.getPackageName())) {
                    int i = 0;
                    SharedPreferences sharedPreferences = context.getSharedPreferences(
                            "tv365_update_state", 0);
                    String string = sharedPreferences
                            .getString("pending_apk_path", (String) null);
                    // A null or blank path skips the deletion, and any error while deleting is
                    // ignored.
                    if (string != null && !StringsKt.isBlank(string)) {
                        try {
                            new File(string).delete();
                        } catch (Exception unused) {
                        }
                    }


                    try {
                        File[] listFiles = new File(
                                context.getFilesDir(), "update").listFiles();
                        // listFiles returns null when the directory does not exist, and then
                        // nothing is deleted.
                        if (listFiles != null) {
                            int length = listFiles.length;
                            while (i < length) {
                                File file = listFiles[i];
                                // Only files ending in ".download" are removed; other files in the
                                // update directory are left in place.
                                if (StringsKt.endsWith(file.getName(), ".download", true)) {

                                    file.delete();
                                }
                                i++;
                            }
                        }
                    } catch (Exception unused2) {
                    }
                    // The clear runs even if the deletions failed, so the pending path is always
                    // forgotten after a matching replace.
                    sharedPreferences.edit().clear().apply();
                }
            }
        }
    }
}
