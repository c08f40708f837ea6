/*
 * Fetches a remote version record, compares it with the installed package's version code, and
 * offers a newer APK in a dialog when there is one. The network read and the comparison run in
 * run(), and only a positive result is posted to the UI thread. showUpdateDialog builds the prompt
 * there. The update button calls download(), which clears the old APK path and then enqueues the
 * new file. State shared with the activity is its updateUrl, its apkFileName and the downloadId
 * slot that the receiver reads later. Once opened, the connection is disconnected in finally on
 * every path.
 */
package com.tv365.xvt.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;

/**
 * Runs on a worker thread: reads the activity's update JSON (versionCode, apkUrl, message) and,
 * when the server's version is newer than the installed one, offers it in a dialog whose buttons
 * come from createFocusableText. Accepting enqueues the APK with DownloadManager and keeps the id
 * in downloadId; DownloadCompleteReceiver installs it when it has arrived. Any failure is silent.
 */
public final class UpdateChecker implements Runnable {
    /**
     * This activity supplies updateUrl, the package info, apkFileName and the downloadId field. It
     * is also the context for the dialog, its buttons and DownloadManager.
     */
    public final MainActivityTV activity;
    public final int mode;

    public UpdateChecker(MainActivityTV activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(activity.updateUrl).openConnection();
            // A stalled connect or read gives up after 5000 ms. The exception that follows is
            // swallowed below, so the check just ends.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 ends the check with no dialog and no parsing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            String response;
            // The body is decoded as UTF-8 and read whole. Try-with-resources closes the reader
            // before the JSON is parsed.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                response = TextStreamsKt.readText(r);
            }
            JSONObject json = new JSONObject(response);
            // Missing fields fall back to defaults. A versionCode of 0 is not newer than any
            // positive installed code, and an empty apkUrl is rejected by the check below.
            int serverVersion = json.optInt("versionCode", 0);
            String apkUrl = json.optString("apkUrl", "");
            String message = json.optString("message", "");
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is read, which also holds versionCodeMajor. Older
            // releases only have the int versionCode.
            long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            // Example: a server code of 42 against an installed 41 is newer. If apkUrl is "  ",
            // trim() leaves it empty, so no dialog is posted. With a real URL the dialog is
            // posted.
            if (serverVersion > currentVersion && !apkUrl.trim().isEmpty()) {
                // Views must be built on the main thread, so the dialog is posted there with the
                // URL and message this check read.
                activity.runOnUiThread(() -> showUpdateDialog(apkUrl, message));
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showUpdateDialog(String apkUrl, String message) {
        // The check can finish after the user has left the screen. Adding a dialog window to a
        // finishing or destroyed activity fails, so this case shows nothing.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);
        TextView text = new TextView(activity);
        // An empty message falls back to a fixed notice text.
        text.setText(message.isEmpty() ? "Đã có phiên bản TV365 mới." : message);
        text.setTextSize(18f);
        TextView update = activity.createFocusableText("CẬP NHẬT NGAY");
        TextView later = activity.createFocusableText("ĐỂ SAU");
        // Both buttons are full width and 110 px high, with a 20 px gap above. The second button
        // gets a copy of the params so the two views don't share one object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110);
        params.topMargin = 20;
        root.addView(text);
        root.addView(update, params);
        root.addView(later, new LinearLayout.LayoutParams(params));
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
        // The dialog is dismissed before the download is enqueued, so it never stays up while the
        // request is made.
        update.setOnClickListener(v -> {
            dialog.dismiss();
            download(apkUrl);
        });
        later.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // Focus is requested after show(), so a D-pad OK accepts the update at once.
        update.requestFocus();
    }

    private void download(String apkUrl) {
        // This is the same path the receiver installs from. Any earlier file there is removed
        // first, so that path holds no APK from a previous download.
        File old = DownloadCompleteReceiver.apkFile(activity);
        if (old.exists()) {
            old.delete();
        }
        // The file is saved in the app's external Downloads files folder under apkFileName, typed
        // as an APK, with a notification that stays after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("TV365")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, activity.apkFileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver matches this id against finished downloads. Accepting a second time
        // overwrites it with the newer id.
        activity.downloadId = manager.enqueue(request);
    }
}
