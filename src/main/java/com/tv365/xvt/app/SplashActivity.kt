/*
 * Runs the app's launch sequence. After SignatureChecker.isValid passes, it shows a black splash
 * with a status line and fetches an update manifest on a worker thread. From there it either
 * forces a self-update or moves on to an access check, a notification check, and finally
 * MainActivity or PremiumActivity. Network and Firestore callbacks arrive off the UI thread and
 * are passed back with runOnUiThread, and each one re-checks that the activity is at least STARTED
 * before touching the UI; a step that finds it stopped runs again from onResume. Update state
 * lives in a private SharedPreferences file, so a downloaded APK survives restarts and is resumed
 * from onCreate or onResume.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Supplies checkAccess for the access decision and getPremiumConfig for the mobile
     * notification check; both answer through callbacks.
     */
    private val firestoreManager = FirestoreManager()
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and may show a
     * dialog directly.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the currently posted timeout so that handleAccessResult, the retry button and
     * onDestroy can cancel it; it is null when none is pending.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * The step of the launch flow that found the activity stopped; onResume runs it once.
     */
    private var stepWaitingForResume: (() -> Unit)? = null
    /**
     * The install step that onCreate and onResume post; each post first removes one still waiting,
     * so a cold start opens the installer or the settings screen once.
     */
    private val pendingInstallStep = Runnable { continuePendingInstallIfPossible() }

    /**
     * Set when a download starts and cleared on success or failure, so a second tap on the update
     * button does not start a parallel download.
     */
    private var updateDownloadInProgress = false
    /**
     * Kept so onForceUpdateClicked can dismiss the dialog before the download begins.
     */
    private var updateDialog: AlertDialog? = null
    private var isDeviceTv = false

    companion object {
        private const val UPDATE_TAG = "TV365_UPDATE_MOBILE"
        /**
         * Name of the private preferences file that carries pending-update state across restarts;
         * cleanupPendingUpdate clears it entirely.
         */
        private const val UPDATE_PREFS = "tv365_update_state"
        /**
         * Appended to the package name to form the FileProvider authority used when handing the
         * APK to the installer.
         */
        private const val UPDATE_AUTHORITY_SUFFIX = ".tv365update"
        /**
         * The path key is written only after a download has been verified and renamed; a stored
         * path whose file is non-empty is what counts as a pending APK.
         */
        private const val KEY_PENDING_URL = "pending_apk_url"
        private const val KEY_PENDING_VERSION = "pending_version_code"
        private const val KEY_PENDING_PATH = "pending_apk_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paints the window black so the theme background does not show before the content view
        // draws.
        window.setBackgroundDrawableResource(android.R.color.black)

        // Runs before any UI is built; on failure the task is closed and the process ends, so
        // nothing below runs.
        if (!SignatureChecker.isValid(this)) {
            Toast.makeText(this, "Ứng dụng đã bị can thiệp trái phép!", Toast.LENGTH_LONG).show()
            finishAffinity(); exitProcess(0)
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // Inflated with attachToRoot false and then added explicitly, so the status text can sit
        // on top of it in the same FrameLayout.
        val splashView = layoutInflater.inflate(R.layout.activity_splash, root, false)
        splashView.setBackgroundColor(Color.BLACK)
        root.addView(splashView)

        val statusText = TextView(this).apply {
            text = "TV365 đang khởi động.\nVui lòng chờ..."
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setShadowLayer(8f, 0f, 0f, Color.BLACK)
        }

        val statusParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // The margin is 72dp converted to pixels; at density 3.0 that is 216 px on the bottom,
            // left and right.
            val margin = (72f * resources.displayMetrics.density).toInt()
            bottomMargin = margin
            leftMargin = margin
            rightMargin = margin
        }

        root.addView(statusText, statusParams)
        setContentView(root)

        // Nếu bạn đang cài APK update thì không cần kiểm tra lại update.
        if (hasPendingDownloadedApk()) {
            // Posting to the decor view defers the install step until onCreate has finished.
            // Returning here skips the update check, because a downloaded APK takes priority.
            window.decorView.post(pendingInstallStep)
            return
        }

        // The update check decides whether the flow continues to checkPremium or stops at the
        // forced update dialog.
        checkForUpdate(ConfigManager.getUpdateUrl())
    }

    override fun onResume() {
        super.onResume()
        stepWaitingForResume?.let { stepWaitingForResume = null; it() }
        // Returning from the unknown-sources settings screen lands here, so the install resumes
        // without another tap.
        if (hasPendingDownloadedApk()) {
            window.decorView.removeCallbacks(pendingInstallStep)
            window.decorView.post(pendingInstallStep)
        }
    }

    // Tự động tải APK update khi người dùng báo "CẬP NHẬT NGAY".
    // Yêu cầu cài đặt chỉ sau khi APK đã tải xong 100%.
    private fun beginMobileUpdate(url: String, versionCode: Int) {
        if (updateDownloadInProgress) return
        updateDownloadInProgress = true

        // Stores the URL and version and removes any stored APK path, so a pending file only
        // counts again after this download is verified.
        savePendingUpdate(url, versionCode, null)

        if (hasPendingDownloadedApk()) {
            updateDownloadInProgress = false
            continuePendingInstallIfPossible()
            return
        }

        Toast.makeText(this, "Đang tải bản cập nhật TV365...", Toast.LENGTH_LONG).show()

        // Network I/O cannot run on the main thread; the worker reports back through
        // runOnUiThread.
        Thread {
            downloadUpdateApk(url, versionCode)
        }.start()
    }

    // Tải APK ở luồng nền, kiểm tra dung lượng > 0 rồi mới đổi tên.
    private fun downloadUpdateApk(apkUrl: String, versionCode: Int) {
        var connection: HttpURLConnection? = null
        try {
            // Redirects are followed within the same connection, and useCaches is off so the
            // response cache is not consulted.
            connection = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"
                instanceFollowRedirects = true
                useCaches = false
            }

            // Any status outside 2xx is treated as a failure and goes to the catch block.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Máy chủ trả về HTTP ${connection.responseCode}")
            }

            val updateDir = File(filesDir, "update")
            if (!updateDir.exists()) updateDir.mkdirs()

            // For versionCode 57 the names are TV365_V57.apk and TV365_V57.apk.download; the final
            // name only appears after every check passes.
            val finalFile = File(updateDir, "TV365_V$versionCode.apk")
            val tempFile = File(updateDir, "TV365_V$versionCode.apk.download")

            connection.inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; with a 64 KB buffer it never yields 0,
                        // so the loop ends only at the end of the data.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    // Syncing forces the bytes to storage before the size and signature checks
                    // read the file back.
                    output.fd.sync()
                }
            }

            if (!tempFile.exists() || tempFile.length() <= 0L) {
                throw IllegalStateException("File APK tải về không hợp lệ.")
            }

            // Rejects an APK whose package name or signing certificates do not match this app,
            // before it is given its final name.
            if (!isSignedLikeThisApp(tempFile)) {
                throw IllegalStateException("File APK tải về không hợp lệ.")
            }

            // Any older copy is removed first so the rename has a free target.
            if (finalFile.exists()) finalFile.delete()
            if (!tempFile.renameTo(finalFile)) {
                throw IllegalStateException("Không thể hoàn tất file APK.")
            }

            // The path is recorded only now, and that is what makes getPendingApkFile report a
            // pending APK.
            savePendingUpdate(apkUrl, versionCode, finalFile.absolutePath)

            runOnUiThread { onDownloadFinished() }

        } catch (e: Exception) {
            Log.e(UPDATE_TAG, "Lỗi tải APK Mobile", e)
            try {
                // Removes partial .download files so a retry starts from an empty temp file;
                // failures here are ignored so the error dialog still appears.
                File(filesDir, "update")
                    .listFiles()
                    ?.filter { it.name.endsWith(".download", ignoreCase = true) }
                    ?.forEach { it.delete() }
            } catch (_: Exception) {
            }
            // The dialog keeps the URL and version so its retry button can restart the same
            // download.
            runOnUiThread { showUpdateErrorDialog(e, apkUrl, versionCode) }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Clears the guard before installing so that a later retry is possible.
     */
    private fun onDownloadFinished() {
        updateDownloadInProgress = false
        continuePendingInstallIfPossible()
    }

    // APK phải cùng package và cùng chữ ký với ứng dụng đang chạy.
    private fun isSignedLikeThisApp(apk: File): Boolean {
        return try {
            val pm = packageManager
            // Android P and later expose SigningInfo; older releases fall back to the deprecated
            // signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val ownInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
                // With multiple signers, the archive's current content signers are used. With a
                // single signer, its certificate history is used, which includes earlier rotated
                // certificates. Every signer of the running app must appear in that list.
                val archiveSigners = (if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners else archiveInfo.signingCertificateHistory) ?: return false
                val ownSigners = ownInfo.apkContentsSigners ?: return false
                ownSigners.isNotEmpty() && ownSigners.all { it in archiveSigners }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
                if (archive.packageName != packageName) return false
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures ?: return false
                @Suppress("DEPRECATION")
                val ownSigners = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
                // Before P, both signer sets must be equal, not merely overlapping.
                ownSigners.isNotEmpty() && ownSigners.toSet() == archiveSigners.toSet()
            }
        } catch (e: Exception) {
            Log.e(UPDATE_TAG, "Không đọc được chữ ký APK", e)
            // Any failure to parse the archive or read its signatures counts as a mismatch.
            false
        }
    }

    private fun showUpdateErrorDialog(error: Exception, apkUrl: String, versionCode: Int) {
        // The guard is cleared before the lifecycle check, so a later beginMobileUpdate is not
        // blocked even when no dialog can be shown.
        updateDownloadInProgress = false
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("Lỗi cập nhật")
            .setMessage("Không thể tải bản cập nhật.\n\n${error.message ?: "Vui lòng thử lại."}")
            .setCancelable(false)
            .setPositiveButton("Thử lại") { _, _ ->
                beginMobileUpdate(apkUrl, versionCode)
            }
            .setNegativeButton("Thoát") { _, _ ->
                finishAffinity()
                exitProcess(0)
            }
            .create()
            .show()
    }

    /**
     * Normalises the device code by trimming whitespace and uppercasing it, so " ab12 " becomes
     * "AB12".
     */
    private fun getFormattedDeviceId(context: Context): String {
        return DeviceManager.getDeviceCode(context)
            .trim()
            .uppercase()
    }

    private fun handleUpdateResult(
        isNewVersion: Boolean,
        apkUrl: String?,
        message: String?,
        isForce: Boolean,
        versionServer: Int
    ) {
        // Called from the worker thread of checkForUpdate; if the activity is no longer started
        // when this runs, the flow waits for onResume.
        runOnUiThread {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                stepWaitingForResume = { handleUpdateResult(isNewVersion, apkUrl, message, isForce, versionServer) }
                return@runOnUiThread
            }

            // A newer version with an empty URL falls through to the access check instead of
            // showing the dialog.
            if (isNewVersion && !apkUrl.isNullOrEmpty()) {
                showForceUpdateDialog(
                    apkUrl = apkUrl,
                    message = message.orEmpty(),
                    isForce = isForce,
                    versionServer = versionServer
                )
            } else {
                checkPremium()
            }
        }
    }

    private fun checkMobileNotification(myDeviceId: String) {
        // A null config and a disabled notificationMobile both lead straight to MainActivity; only
        // an enabled notification stops the flow.
        firestoreManager.getPremiumConfig { config ->
            runOnUiThread {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    stepWaitingForResume = { checkMobileNotification(myDeviceId) }
                    return@runOnUiThread
                }

                if (config == null) {
                    openMainActivity()
                    return@runOnUiThread
                }

                if (!config.notificationMobile) {
                    openMainActivity()
                    return@runOnUiThread
                }

                // A blank title or message falls back to a built-in default; the dialog's only
                // button exits the app.
                showMobileNotification(
                    title = config.notificationMobileTitle.ifBlank { "🔔 THÔNG BÁO 🔔" },
                    message = config.notificationMobileMessage.ifBlank {
                        "🔧 Hệ Thống Mobile Đang Bảo Trì Nâng Cấp 🔧\n\n⏳ Bạn Vui Lòng Quay Lại Sau ⏳"
                    }
                )
            }
        }
    }

    private fun checkForUpdate(url: String) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // Short 5 s timeouts keep the splash from hanging; a timeout throws and is handled
                // like "no update".
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"

                if (conn.responseCode == 200) {
                    val res = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(res)

                    // A missing versionCode defaults to 1, which does not exceed any installed
                    // version of at least 1, so no update is offered.
                    val versionServer = json.optInt("versionCode", 1)
                    val apkUrl = json.optString("apkUrl", "")
                    val message = json.optString("message", "")

                    val isForce = json.optBoolean("forceUpdate", false)

                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    // longVersionCode is truncated to its low 32 bits so it compares with the Int
                    // read from the manifest.
                    val versionLocal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }

                    // Example: server 12 against local 11 offers an update, while 11 against 11
                    // continues to checkPremium.
                    if (versionServer > versionLocal) {
                        handleUpdateResult(true, apkUrl, message, isForce, versionServer)
                        return@Thread
                    }
                }

                // Non-200 responses and versions that are not newer both end here.
                handleUpdateResult(false, null, "", false, 0)
            } catch (e: Exception) {
                Log.e(UPDATE_TAG, "Lỗi kiểm tra update Mobile: ${e.message}", e)
                // Any failure, including unparsable JSON, is treated as no update so the app still
                // proceeds.
                handleUpdateResult(false, null, "", false, 0)
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun checkPremium() {
        val myDeviceId = getFormattedDeviceId(this)
        // If checkAccess has not answered within 10 seconds, the connection error dialog is shown.
        val timeoutMs = 10_000L

        // TIMEOUT NẾU KHÔNG KẾT NỐI ĐƯỢC FIREBASE
        timeoutRunnable = Runnable {
            showConnectionErrorDialog()
        }
        timeoutHandler.postDelayed(timeoutRunnable!!, timeoutMs)

        // handleAccessResult cancels the timeout once an answer arrives.
        firestoreManager.checkAccess(myDeviceId, false) { result ->
            handleAccessResult(result, myDeviceId)
        }
    }

    // Popup báo lỗi kết nối máy chủ
    private fun showConnectionErrorDialog() {
        // Runs on the main looper from the timeout; once the activity has gone to the background
        // it waits for onResume.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            stepWaitingForResume = { showConnectionErrorDialog() }
            return
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Không thể kết nối")
            .setMessage("Không thể kết nối máy chủ. Vui lòng kiểm tra lại mạng Internet.")
            .setCancelable(false)
            .setPositiveButton("Thử lại") { _, _ ->
                timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
                // Retry cancels any still-posted timeout before checkPremium posts a fresh one, so
                // only one is armed at a time.
                timeoutRunnable = null
                checkPremium()
            }
            .setNegativeButton("Thoát") { _, _ ->
                finishAffinity()
                exitProcess(0)
            }
            .create()

        if (!isFinishing && !isDestroyed) dialog.show()
    }

    private fun handleAccessResult(result: AccessResult, myDeviceId: String) {
        // removeCallbacks may be called from any thread, so the timeout is cancelled before
        // hopping to the UI thread.
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null

        runOnUiThread {
            handleAccessDecision(result, myDeviceId)
        }
    }

    private fun handleAccessDecision(result: AccessResult, myDeviceId: String) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            stepWaitingForResume = { handleAccessDecision(result, myDeviceId) }
            return
        }

        // Order matters: a blocked device never reaches the premium or notification checks.
        if (result.blocked) {
            showBlockedDialog(result.blockReason)
            return
        }

        // A device that is not blocked but not allowed is sent to PremiumActivity with its device
        // ID.
        if (!result.allowed) {
            openPremiumActivity(myDeviceId)
            return
        }

        checkMobileNotification(myDeviceId)
    }

    private fun continuePendingInstallIfPossible() {
        // Returns quietly unless a verified APK path exists and its file is non-empty.
        val apkFile = getPendingApkFile() ?: return
        if (isFinishing || isDestroyed) return

        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        val pendingVersion = prefs.getInt(KEY_PENDING_VERSION, 0)
        val currentVersion = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
        } catch (_: Exception) {
            0
        }

        // Nếu đã cập nhật xong thì dọn file tạm, tránh cài lại APK cũ.
        if (pendingVersion > 0 && currentVersion >= pendingVersion) {
            cleanupPendingUpdate()
            checkPremium()
            return
        }

        // Android 8+ cần người dùng bật quyền "Cho phép cài ứng dụng không rõ nguồn".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .apply { data = Uri.parse("package:$packageName") }
                startActivity(intent)
                Toast.makeText(
                    this,
                    "Vui lòng bật quyền \"Cho phép cài ứng dụng không rõ nguồn\" cho TV365. Sau đó quay lại TV365, ứng dụng sẽ tự tiếp tục cài.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                Log.e(UPDATE_TAG, "Không mở được màn hình cấp quyền cài APK", e)
                try {
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                } catch (_: Exception) {
                }
            }
            // The flow stops here; onResume calls back in once the user returns from settings.
            return
        }

        try {
            // getUriForFile throws if no FileProvider with this authority covers the file, and
            // that lands in the catch below.
            val apkUri = FileProvider.getUriForFile(
                this,
                "$packageName$UPDATE_AUTHORITY_SUFFIX",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the package installer open the content URI for a file kept
                // in app-private storage.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(UPDATE_TAG, "Không thể mở trình cài APK Mobile", e)
            Toast.makeText(
                this,
                "Không thể mở trình cài APK: ${e.message ?: "Không xác định"}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The inner apply is Kotlin's scope function on the editor, and the trailing apply() is the
     * editor's asynchronous write. A null or blank path removes the stored path rather than saving
     * it.
     */
    private fun savePendingUpdate(apkUrl: String, versionCode: Int, path: String?) {
        getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit()
            .putString(KEY_PENDING_URL, apkUrl)
            .putInt(KEY_PENDING_VERSION, versionCode)
            .apply {
                if (path.isNullOrBlank()) remove(KEY_PENDING_PATH) else putString(KEY_PENDING_PATH, path)
            }
            .apply()
    }

    /**
     * A recorded path whose file is missing or empty counts as no pending APK.
     */
    private fun getPendingApkFile(): File? {
        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_PATH, null)
        if (path.isNullOrBlank()) return null

        val file = File(path)
        return if (file.exists() && file.length() > 0L) file else null
    }

    private fun hasPendingDownloadedApk(): Boolean = getPendingApkFile() != null

    /**
     * Deletes the downloaded APK, any partial downloads and every key in the update preferences
     * file.
     */
    private fun cleanupPendingUpdate() {
        val prefs = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
        val path = prefs.getString(KEY_PENDING_PATH, null)
        if (!path.isNullOrBlank()) {
            try {
                File(path).delete()
            } catch (_: Exception) {
            }
        }

        try {
            File(filesDir, "update")
                .listFiles()
                ?.filter { it.name.endsWith(".download", ignoreCase = true) }
                ?.forEach { it.delete() }
        } catch (_: Exception) {
        }

        prefs.edit().clear().apply()
    }

    /**
     * CLEAR_TASK with NEW_TASK empties the task, so pressing back in PremiumActivity does not
     * return here.
     */
    private fun openPremiumActivity(myDeviceId: String) {
        val intent = Intent(this, PremiumActivity::class.java)
        intent.putExtra("DEVICE_ID", myDeviceId)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun openMainActivity() {
        if (isFinishing || isDestroyed) return
        // The signature is checked again right before entering the main screen.
        if (!SignatureChecker.isValid(this)) {
            finishAffinity()
            exitProcess(0)
        }

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    // UI & DIALOGS
    private fun showBlockedDialog(reason: String?) {
        // A null or blank reason falls back to a message asking the user to contact the admin.
        val displayMessage = if (reason.isNullOrBlank()) {
            "Thiết bị của bạn đã bị khóa.\n\nVui lòng liên hệ Admin để được hỗ trợ."
        } else {
            "Thiết bị của bạn đã bị khóa.\n\n$reason"
        }

        if (isFinishing || isDestroyed) return

        // The dialog is not cancelable and its only button ends the process, so a blocked device
        // cannot continue.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Thiết bị bị khóa")
            .setMessage(displayMessage)
            .setCancelable(false)
            .setPositiveButton("Thoát") { _, _ ->
                finishAffinity()
                exitProcess(0)
            }
            .create()

        dialog.show()
    }

    // Hộp thoại luôn không thể hủy, isForce không được dùng.
    private fun showForceUpdateDialog(apkUrl: String, message: String, isForce: Boolean, versionServer: Int) {
        if (isFinishing || isDestroyed) return

        val density = resources.displayMetrics.density

        fun dp(value: Int): Int {
            // Rounds to the nearest pixel; at density 2.75, dp(22) is 22 × 2.75 + 0.5 = 61.0,
            // giving 61 px.
            return (value * density + 0.5f).toInt()
        }

        fun roundedBackground(fillColor: Int, strokeColor: Int, radiusDp: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(fillColor)
                setStroke(dp(2), strokeColor)
                cornerRadius = dp(radiusDp).toFloat()
            }
        }

        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(18))
            background = roundedBackground(
                fillColor = Color.rgb(248, 250, 252),
                strokeColor = Color.rgb(226, 232, 240),
                radiusDp = 22
            )
        }

        val titleView = TextView(this).apply {
            text = "Cập nhập Bắt Buộc"
            textSize = 23f
            setTextColor(Color.rgb(30, 41, 59))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        }

        val contentView = TextView(this).apply {
            text = message.ifBlank {
                "Đã có phiên bản TV365 mới. Vui lòng cập nhật để tiếp tục sử dụng ứng dụng."
            }
            textSize = 17f
            setTextColor(Color.rgb(51, 65, 85))
            setPadding(0, dp(14), 0, dp(18))
        }

        val btnUpdate = Button(this).apply {
            text = "CẬP NHẬT NGAY"
            textSize = 17f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = roundedBackground(
                fillColor = Color.rgb(255, 152, 0),
                strokeColor = Color.rgb(255, 183, 77),
                radiusDp = 18
            )
            minHeight = dp(56)
            // Focusable, with an explicit focus request, so a D-pad or remote can press the button
            // immediately.
            isFocusable = true
            setOnClickListener { onForceUpdateClicked(apkUrl, versionServer) }
        }

        contentLayout.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // The message scrolls inside a fixed 300dp area, so long server text cannot push the
        // button off screen.
        contentLayout.addView(ScrollView(this).apply { addView(contentView) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(300)
        ))
        contentLayout.addView(btnUpdate, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(58)
        ))

        // With no negative button and no cancel, the only way out is starting the update.
        updateDialog = AlertDialog.Builder(this)
            .setView(contentLayout)
            .setCancelable(false)
            .create()

        updateDialog?.setOnShowListener {
            btnUpdate.requestFocus()
        }

        updateDialog?.show()
        btnUpdate.requestFocus()
    }

    private fun onForceUpdateClicked(apkUrl: String, versionServer: Int) {
        // If the download fails, the error dialog's retry calls beginMobileUpdate directly, so
        // this dialog is not shown again.
        updateDialog?.dismiss()
        beginMobileUpdate(apkUrl, versionServer)
    }

    private fun showMobileNotification(title: String, message: String) {
        if (isFinishing || isDestroyed) return

        // Shown only when notificationMobile is enabled; closing it ends the process, so the app
        // stays unusable while the notification is on.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("ĐÓNG") { _, _ ->
                finishAffinity()
                exitProcess(0)
            }
            .create()

        if (!isFinishing && !isDestroyed) {
            dialog.show()
        }
    }

    override fun onDestroy() {
        // Prevents the timeout from firing on a destroyed activity.
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null
        super.onDestroy()
    }
}
