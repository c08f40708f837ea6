/*
 * Listens for DownloadManager completion broadcasts and starts the package installer only for the
 * download whose id MainActivityTV holds in downloadId. The APK is looked up by
 * activity.apkFileName in the app's external Downloads folder, and apkFile builds that path for
 * both the existence check and the install intent.
 */
package com.tv365.xvt.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * When the update that UpdateChecker enqueued has finished downloading, hands the APK to the
 * package installer through the app's FileProvider.
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final int mode;
    public final MainActivityTV activity;

    public DownloadCompleteReceiver(int mode, MainActivityTV activity) {
        this.mode = mode;
        this.activity = activity;
    }

    public static File apkFile(MainActivityTV activity) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), activity.apkFileName);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // -1 is the default when the extra is missing; every other id, including downloads that
        // belong to other apps, is ignored.
        if (id == -1L || id != activity.downloadId) {
            return;
        }
        File apk = apkFile(activity);
        // A missing or zero-length file means nothing usable arrived, so no installer is started.
        if (!apk.exists() || apk.length() <= 0) {
            return;
        }
        // The authority is the package name plus ".tv365update" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".tv365update", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is set alongside a read grant so the installer can open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }
}
