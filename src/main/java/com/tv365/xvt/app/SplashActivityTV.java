/*
 * Runs at launch on a TV. It asks an update endpoint whether a newer build exists, then either
 * forwards to PremiumActivityTV with a device id or shows a forced update dialog that cannot be
 * cancelled. The update path downloads the APK on a worker thread into the app's files directory,
 * checks that it belongs to this package, and records its URL, version code and path in
 * SharedPreferences. It then hands the file to the system installer, first opening the
 * install-permission settings screen if that permission is missing. Because the stored state
 * survives restarts, onCreate and onResume resume a pending install instead of checking again, and
 * navigation is one-shot under navigationLock.
 */
package com.tv365.xvt.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

public final class SplashActivityTV extends AppCompatActivity {

    private static final String TAG = "TV365_UPDATE_TV";
    /**
     * Appended to the package name to form the FileProvider authority in installApk.
     * FileProvider.getUriForFile throws when no provider is registered under that authority, and
     * installApk's outer catch turns that into a toast.
     */
    private static final String AUTHORITY_SUFFIX = ".tv365update";

    /**
     * Holds at most one pending update. beginUpdate writes KEY_URL and KEY_VERSION before
     * downloading, KEY_PATH is written only after a verified download, and clearPendingState wipes
     * every key in this file.
     */
    private static final String PREFS = "tv365_update_state";
    private static final String KEY_PATH = "pending_apk_path";
    private static final String KEY_VERSION = "pending_version_code";
    private static final String KEY_URL = "pending_apk_url";

    /**
     * hasNavigated is read and written only while holding this lock, so the check-and-set in
     * navigateToPremium and the write in onDestroy cannot interleave.
     */
    private final Object navigationLock = new Object();
    /**
     * Becomes true once navigation starts or the activity is destroyed, which turns
     * navigateToPremium into a one-shot call.
     */
    private boolean hasNavigated;
    /**
     * Set for the span of one download. It is only touched on the UI thread, so a second press of
     * the update button cannot start a parallel download.
     */
    private boolean updateInProgress;

    /**
     * Kept in a field so that a failed download can show the same dialog again.
     */
    private AlertDialog updateDialog;

    // Posted by onCreate and onResume; each post first removes one still waiting, so a cold start
    // opens the installer or the settings screen once.
    private final Runnable pendingInstallStep = this::continuePendingInstallIfPossible;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_splash_tv);

            // A complete APK left by an earlier run skips the network check entirely. Posting
            // defers the install step to the UI queue instead of running it inside onCreate.
            if (hasPendingDownloadedApk()) {
                getWindow().getDecorView().post(pendingInstallStep);
                return;
            }

            // checkForUpdate calls this from its worker thread, so the UI work is moved onto the
            // main thread.
            checkForUpdate(new UpdateCallback() {
                @Override
                public void onResult(Boolean hasUpdate, String apkUrl, String changelog, Integer versionCode) {

                    // hasUpdate is a boxed Boolean; the equals test treats null as false instead
                    // of throwing on unboxing.
                    boolean forceUpdate = Boolean.TRUE.equals(hasUpdate);
                    runOnUiThread(() -> {

                        // The network call may finish after the user or the system has already
                        // closed this activity.
                        if (isFinishing() || isDestroyed()) return;

                        // An update flagged without a usable URL is treated as no update, so the
                        // user still reaches the next screen.
                        if (!forceUpdate
                            || apkUrl == null
                            || StringsKt.isBlank(apkUrl)) {

                            navigateToPremium(getRealDeviceId());
                            return;
                        }

                        showForceUpdateDialog(apkUrl, changelog, versionCode);
                    });
                }
            });

        } catch (Exception e) {

            // A failure while inflating the layout or starting the check shows a blocking dialog
            // whose only button exits the app.
            Log.e(TAG, "Lỗi khởi động", e);

            showErrorAndExit("Đã xảy ra lỗi khởi động: " + (e.getMessage() == null ? "Không xác định" : e.getMessage()));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // onResume also runs when the user comes back from the permission settings screen or from
        // the installer. Posting again lets the install continue once permission has been granted.
        if (hasPendingDownloadedApk()) {

            getWindow().getDecorView().removeCallbacks(pendingInstallStep);
            getWindow().getDecorView().post(pendingInstallStep);
        }
    }

    @Override
    public void onDestroy() {

        // Block any navigation that arrives after the activity is gone
        synchronized(navigationLock) {hasNavigated = true;}
        super.onDestroy();
    }

    private void checkForUpdate(UpdateCallback callback) {
        // The request runs off the main thread. A non-200 reply and any exception both report
        // false with a null URL, so onCreate's callback moves on to navigation instead of leaving
        // the splash waiting.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ConfigManager.getTvUpdateUrl());
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts cap the wait at 5 seconds each. A timeout throws and ends up in
                // the catch below as "no update".
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    String response;

                    try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        response = TextStreamsKt.readText(r);
                    }

                    JSONObject json = new JSONObject(response);

                    // A reply without versionCode defaults to 1, which is never greater than an
                    // installed version of 1 or more. For example, server 12 against installed 11
                    // gives hasUpdate true, while 11 against 11 gives false.
                    int serverVer = json.optInt("versionCode", 1);

                    String apkUrl = json.optString("apkUrl", "");
                    String changeLog = json.optString("message", "");

                    PackageInfo pInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);

                    // getLongVersionCode exists from API 28 and the cast keeps its low 32 bits;
                    // older releases read the int field.
                    int currentVer =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? (int) pInfo.getLongVersionCode()
                            : pInfo.versionCode;

                    boolean hasUpdate = serverVer > currentVer;
                    callback.onResult(hasUpdate, apkUrl, changeLog, serverVer);

                } else {

                    callback.onResult(false, null, "", 0);
                }

            } catch (Exception e) {

                Log.e(TAG, "Lỗi kiểm tra update TV: " + e.getMessage(), e);
                callback.onResult(false, null, "", 0);

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Builds the dialog in code: a title, a scrollable message and one full-width button.
     */
    private void showForceUpdateDialog(String apkUrl, String changeLog, int versionCode) {

        if (isFinishing() || isDestroyed()) return;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(18), dp(22), dp(18));
        root.setBackground(rounded(Color.rgb(248, 250, 252), Color.rgb(226, 232, 240), 22, 2));

        TextView title = new TextView(this);
        title.setText("Cập nhập Bắt Buộc");
        title.setTextSize(24);
        title.setTextColor(Color.rgb(30, 41, 59));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);

        TextView message = new TextView(this);
        // An empty or blank changelog from the server falls back to a fixed message.
        message.setText(StringsKt.isBlank(changeLog)
                ? "Đã có phiên bản TV365 mới. Vui lòng cập nhật để tiếp tục sử dụng ứng dụng."
                : changeLog);
        message.setTextSize(18);
        message.setTextColor(Color.rgb(51, 65, 85));
        message.setPadding(0, dp(14), 0, dp(18));

        Button btnUpdate = new Button(this);
        btnUpdate.setText("CẬP NHẬT NGAY");
        btnUpdate.setTextSize(18);
        btnUpdate.setAllCaps(false);
        btnUpdate.setTextColor(Color.WHITE);
        btnUpdate.setBackground(rounded(Color.rgb(255, 152, 0), Color.rgb(255, 183, 77), 18, 2));
        btnUpdate.setMinHeight(dp(56));
        // Making the button focusable lets the remote's D-pad select it.
        btnUpdate.setFocusable(true);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        root.addView(title, titleParams);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(message);
        // The fixed 300dp height makes a long changelog scroll inside the dialog while the button
        // below stays on screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        root.addView(btnUpdate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(root);
        // Not cancelable, so the back key cannot dismiss the dialog and the button is the only way
        // forward.
        builder.setCancelable(false);
        updateDialog = builder.create();

        // Focus is requested both on show and right after show(), so the first OK press on the
        // remote hits the button.
        updateDialog.setOnShowListener(d -> btnUpdate.requestFocus());

        // The dialog is dismissed before the download starts; the failure path in beginUpdate
        // shows it again.
        btnUpdate.setOnClickListener(v -> {
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
            beginUpdate(apkUrl, versionCode);
        });

        updateDialog.show();
        btnUpdate.requestFocus();
    }

    private void beginUpdate(String apkUrl, int versionCode) {

        // Ignores repeated presses while a download is running.
        if (updateInProgress) return;

        updateInProgress = true;

        // Passing a null path leaves any stored KEY_PATH as it is, so only the URL and version are
        // updated here.
        savePending(apkUrl, versionCode, null);

        // If the stored path still points at a non-empty file, that file is installed instead of
        // downloading again.
        if (hasPendingDownloadedApk()) {

            updateInProgress = false;
            continuePendingInstallIfPossible();
            return;
        }

        Toast.makeText(this, "Đang tải bản cập nhật TV365...", Toast.LENGTH_LONG).show();

        new Thread(() -> {

            HttpURLConnection connection = null;

            try {

                // The timeouts are longer than in the update check because an APK body is far
                // larger than the JSON reply.
                URL url = new URL(apkUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);

                int code = connection.getResponseCode();

                // Any status outside 200 to 299 throws. The catch below then shows a toast and
                // brings back the dialog.
                if (code < HttpURLConnection.HTTP_OK
                        || code >= HttpURLConnection.HTTP_MULT_CHOICE) {

                    throw new IllegalStateException("Máy chủ trả về HTTP " + connection.getResponseCode());
                }

                // The result of mkdirs is ignored; if the directory is still missing, the
                // FileOutputStream below throws and the download is reported as failed.
                File updateDir = new File(getFilesDir(), "update");
                updateDir.mkdirs();

                // Download into a temporary file first, then move it into place
                File apkFile = new File(updateDir, "TV365_V" + versionCode + ".apk");
                File tempApkFile = new File(updateDir, "TV365_V" + versionCode + ".apk.download");

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempApkFile)) {

                    byte[] buffer = new byte[64 * 1024];
                    int length;

                    // The loop copies 64 KB chunks until read reports the end of the stream.
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }

                    // Syncing forces the bytes to storage before the rename gives the file its
                    // final name.
                    output.getFD().sync();
                }

                // A missing or zero-length download is rejected before it replaces anything.
                if (!tempApkFile.exists() || tempApkFile.length() <= 0) {

                    throw new IllegalStateException("File APK tải về không hợp lệ.");
                }

                // Removes a file with the same final name left by an earlier attempt before the
                // rename.
                if (apkFile.exists()) apkFile.delete();

                if (!tempApkFile.renameTo(apkFile)) {

                    throw new IllegalStateException("Không thể hoàn tất file APK.");
                }

                // The archive must parse and carry this app's package name; otherwise it is
                // deleted and the download counts as failed.
                if (!isOwnPackageArchive(apkFile)) {

                    apkFile.delete();
                    throw new IllegalStateException("File APK tải về không hợp lệ.");
                }

                // KEY_PATH is stored only now, so hasPendingDownloadedApk never sees a partial or
                // unverified file.
                savePending(apkUrl, versionCode, apkFile.getAbsolutePath());

                runOnUiThread(() -> {
                    updateInProgress = false;
                    continuePendingInstallIfPossible();
                });

            } catch (Exception e) {

                Log.e(TAG, "Tải APK thất bại", e);

                runOnUiThread(() -> {

                    updateInProgress = false;

                    String msg = e.getMessage();

                    Toast.makeText(
                        this,
                        "Không thể tải bản cập nhật: " + (msg == null ? "Lỗi không xác định" : msg),
                        Toast.LENGTH_LONG
                    ).show();

                    // The forced dialog comes back, so its button can start the download again.
                    if (updateDialog != null && !isFinishing() && !isDestroyed()) updateDialog.show();
                });

            } finally {

                if (connection != null) {

                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Decides the next step from the stored state: navigate on once the update is installed, drop
     * missing or foreign files, ask for install permission, or launch the installer.
     */
    private void continuePendingInstallIfPossible() {
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String path = prefs.getString(KEY_PATH, null);
        int version = prefs.getInt(KEY_VERSION, 0);
        // Without a stored path and a positive version there is nothing to resume, so it returns
        // without navigating.
        if (path == null || StringsKt.isBlank(path) || version <= 0) return;
        // After the installer has replaced the app and it starts again, the installed version
        // reaches the stored one. For example, stored 12 and installed 12 clean up and navigate
        // on.
        if (isCurrentVersionAtLeast(version)) {
            cleanupPendingUpdate();
            navigateToPremium(getRealDeviceId());
            return;
        }
        File apk = new File(path);
        if (!apk.exists() || apk.length() <= 0) {
            Log.w(TAG, "Không tìm thấy APK cập nhật đang chờ.");
            clearPendingState();
            return;
        }
        // The archive is checked again because this path also runs on later launches, using only
        // the stored path.
        if (!isOwnPackageArchive(apk)) {
            Log.w(TAG, "APK cập nhật đang chờ không thuộc ứng dụng này.");
            apk.delete();
            clearPendingState();
            return;
        }
        // Without permission it opens the per-app settings screen and returns. The onResume post
        // calls this method again when the user comes back.
        if (!canInstallPackages()) {
            try {
                // The package: URI opens the settings entry for this app rather than a general
                // list.
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(permissionIntent);
                Toast.makeText(
                    this,
                    "Hãy bật quyền cài ứng dụng cho TV365, sau đó quay lại TV365.",
                    Toast.LENGTH_LONG
                ).show();
            } catch (Exception e) {
                Log.e(TAG, "Không mở được Settings cấp quyền", e);
                // If the per-app screen cannot be opened, it falls back to the general security
                // settings, and then to an error dialog that exits.
                try {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception ignored) {
                    showErrorAndExit("TV chưa được cấp quyền cài ứng dụng. Vui lòng bật quyền cài đặt cho TV365.");
                }
            }
            return;
        }
        installApk(apk);
    }

    private boolean isOwnPackageArchive(File apk) {
        try {
            // Flags 0 read only the basic package fields; an unparsable file yields null and
            // therefore false.
            PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return info != null && getPackageName().equals(info.packageName);
        } catch (Exception e) {
            Log.e(TAG, "Không đọc được thông tin APK", e);
            return false;
        }
    }

    private boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to check, so installs are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    private void installApk(File apk) {
        if (!apk.exists() || apk.length() <= 0) {
            Log.e(TAG, "APK cập nhật không tồn tại hoặc rỗng: " + apk.getAbsolutePath());
            Toast.makeText(this, "Không tìm thấy file cập nhật TV365.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Uri apkUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + AUTHORITY_SUFFIX,
                    apk
                );
            } else {
                apkUri = Uri.fromFile(apk);
            }

            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The grant flags let the installer read the content URI; putting the URI in ClipData
            // as well places it under the same grant.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            install.setClipData(ClipData.newRawUri("TV365_APK", apkUri));

            // If no activity handles ACTION_INSTALL_PACKAGE, the same URI is retried with
            // ACTION_VIEW. A second failure reaches the outer catch and its toast.
            try {
                startActivity(install);
            } catch (Exception e) {
                Log.w(TAG, "ACTION_INSTALL_PACKAGE không khả dụng, thử ACTION_VIEW", e);
                Intent fallback = new Intent(Intent.ACTION_VIEW);
                fallback.setDataAndType(apkUri, "application/vnd.android.package-archive");
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fallback.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fallback.addCategory(Intent.CATEGORY_DEFAULT);
                fallback.setClipData(ClipData.newRawUri("TV365_APK", apkUri));
                startActivity(fallback);
            }
        } catch (Exception e) {
            Log.e(TAG, "Không mở được trình cài APK", e);
            Toast.makeText(
                this,
                "TV chưa có trình cài APK tương thích. Vui lòng kiểm tra quyền cài ứng dụng cho TV365.",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void navigateToPremium(String dId) {

        boolean shouldNavigate = false;

        // The flag is checked and set under the lock, but startActivity runs outside it.
        synchronized (navigationLock) {

            if (!isFinishing() && !isDestroyed() && !hasNavigated) {

                hasNavigated = true;
                shouldNavigate = true;
            }
        }

        if (!shouldNavigate) return;

        try {

            Intent intent = new Intent(this, PremiumActivityTV.class);
            intent.putExtra("DEVICE_ID", dId);

            startActivity(intent);
            finish();

        } catch (Exception e) {

            // Resetting the flag lets a later call try again after the error dialog appears.
            synchronized (navigationLock) { hasNavigated = false; }

            String msg = e.getMessage();
            showErrorAndExit("Không thể mở màn hình Premium: " + (msg == null ? "Không xác định" : msg));
        }
    }

    /**
     * Builds the id passed to the next screen from ANDROID_ID.
     */
    private String getRealDeviceId() {

        String androidId = Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        // A null id becomes empty, leaving only the prefix. For example, " a1b2c3 " becomes A1B2C3
        // after the prefix. Locale.ROOT keeps the uppercasing free of language-specific rules.
        String clean = StringsKt.trim((CharSequence) (androidId == null ? "" : androidId)).toString()
                .toUpperCase(Locale.ROOT);

        return "TV365-TV-" + clean;
    }

    /**
     * True only when a path and a positive version are stored and the file exists and is
     * non-empty. Package ownership is checked later, in continuePendingInstallIfPossible.
     */
    private boolean hasPendingDownloadedApk() {

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String path = prefs.getString(KEY_PATH, null);

        if (path == null) return false;

        int version = prefs.getInt(KEY_VERSION, 0);
        if (version <= 0) return false;

        File apk = new File(path);

        return apk.exists() && apk.length() > 0;
    }

    private boolean isCurrentVersionAtLeast(int targetVersion) {

        // A non-positive target, or a failure to read this app's package info, returns false, so
        // the pending install is not treated as done.
        if (targetVersion <= 0) return false;

        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            int currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pInfo.getLongVersionCode()
                : pInfo.versionCode;

            return currentVersion >= targetVersion;

        } catch (Exception ignored) {

            return false;
        }
    }

    private void savePending(String apkUrl, int versionCode, String path) {

        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_URL, apkUrl)
                .putInt(KEY_VERSION, versionCode);

        // A null or blank path keeps any KEY_PATH already stored. apply writes to disk
        // asynchronously while the in-memory values change at once.
        if (path != null && !StringsKt.isBlank(path)) {

            editor.putString(KEY_PATH, path);
        }

        editor.apply();
    }

    private void clearPendingState() {

        // clear removes every key in this preference file, including the URL.
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Deletes the stored APK and every leftover .download file in the update directory, ignoring
     * delete errors, and then forgets the pending state.
     */
    private void cleanupPendingUpdate() {

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String path = prefs.getString(KEY_PATH, null);

        if (path != null) {

            try {

                new File(path).delete();

            } catch (Exception ignored) {

            }
        }

        try {

            File dir = new File(getFilesDir(), "update");
            File[] files = dir.listFiles();

            if (files != null) {

                for (File file : files) {

                    // The suffix test ignores case, so only partial downloads are swept here.
                    if (StringsKt.endsWith(file.getName(), ".download", true)) {

                        file.delete();
                    }
                }
            }

        } catch (Exception ignored) {

        }

        clearPendingState();
    }

    // ======================== ERROR HANDLING ========================

    private void showErrorAndExit(String msg) {

        // Nothing is shown once the activity is already going away.
        if (isFinishing() || isDestroyed()) return;

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Thông báo lỗi");
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton("Thoát",
                        (d, w) -> {

                            // finishAffinity closes this task's activities, and
                            // finishAndRemoveTask also removes the task from recents.
                            finishAffinity();
                            finishAndRemoveTask();
                        });
            builder.create()
                .show();

        } catch (Exception e) {

            // If the dialog cannot be built, the activity simply finishes.
            Log.e(TAG, "showErrorAndExit", e);
            finish();
        }
    }

    private int dp(int v) {

        // Adding 0.5 rounds positive values to the nearest pixel. For example, 22 at density 1.5
        // gives 33.5, which truncates to 33.
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The corner radius and stroke width are given in dp and converted with dp before they are
     * applied.
     */
    private GradientDrawable rounded(int fill, int stroke, int radiusDp, int strokeDp) {

        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(strokeDp), stroke);

        return drawable;
    }
}
