/*
 * Holds the main screen's state and the helpers that load the channel playlist and control
 * full-screen mode, brightness and volume. fetchConfigAndLoadUrl reads two Firestore documents
 * together and turns the server mode and on/off flags into an ordered list of playlist sources. It
 * saves the last seen values in shared preferences, then passes the list to loadM3UFromServerList,
 * or shows the maintenance dialog when no source is usable. downloadM3U does a blocking HTTP fetch
 * and accepts only text that starts with #EXTM3U. The radio lookup helpers search the playlist
 * text in rawM3UContent line by line, and cancelRadioRefresh clears the radio state used by
 * radioRefreshRunnable.
 */
package com.tv365.xvt.app

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import unnamed.j6

class MainActivity : j6() {
    companion object {
        private const val M3U_LAST_SUCCESS_URL = "last_success_url"
        private const val M3U_LAST_GITHUB_URL = "last_github_url"
        private const val M3U_LAST_CODEBERG_URL = "last_codeberg_url"
        private const val M3U_LAST_GITHUB_ON = "last_github_on"
        private const val M3U_LAST_CODEBERG_ON = "last_codeberg_on"
        private const val M3U_CACHE_PREFS = "tv365_m3u_cache"
        private const val M3U_CACHE_KEY = "raw_m3u"
    }
    private val termsPrefsName = "tv365_terms_native"
    private val termsAcceptedKey = "acceptedAt_v11"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private val termsIntervalMs = 7L * 24L * 60L * 60L * 1000L
    private var termsDialogVisible = false
    private var termsDialogShownThisLaunch = false
    private var termsAcceptedThisLaunch = false

    // ====== KHAI BÁO BIẾN CHUẨN ======
    private val firestoreManager = FirestoreManager()
    private var currentRadioUrl: String? = null
    private var currentRadioKey: String? = null
    private var currentRadioName: String = "Radio"

    lateinit var binding: ActivityMainBinding
    lateinit var tv365Player: TV365Player
    private var mobilePremiumChannelsListener: ListenerRegistration? = null
    private var mobilePremiumChannelsLoading = false
    private var mobilePremiumRealtimeDocs: List<DocumentSnapshot>? = null

    private var webPageReady = false
    private var premiumConfigListener: ListenerRegistration? = null
    private var premiumConfigListenerStarted = false
    private var premiumConfigDataCache: Map<String, Any>? = null
    private var premiumPlayRequestId = 0L
    private var mobilePremiumEntitled = false

    private var maintenanceDialogShown = false

    // TỰ ĐỘNG LÀM MỚI RADIO LINK
    private val radioRefreshRunnable = object : Runnable {
        override fun run() {
            refreshRadioLinkSilently()
        }
    }
    private var phoneVideoZoomed = false
    /**
     * Handler on the main looper, so its runnables run on the UI thread; cancelRadioRefresh
     * removes radioRefreshRunnable from it.
     */
    private val hideHandler = Handler(Looper.getMainLooper())

    private val hideRunnable = Runnable {
        enterFullscreen()
    }

    private var startX = 0f
    private var startY = 0f
    private var isSwiping = false
    private var isTouchDevice = true

    // BIẾN ĐỘ SÁNG VÀ VOLUME
    private var brightnessBeforeChannel: Float? = null
    private var initialBrightness = 0.5f
    private lateinit var audioManager: AudioManager
    private var maxVolume = 0
    private var initialVolume = 0
    /**
     * Starts at -1, which no stream volume can be, so the first changeVolume call is never skipped
     * as unchanged.
     */
    private var lastVolume = -1

    private val hideBrightnessRunnable = Runnable {
        binding.brightnessIndicator.visibility = View.GONE
    }
    /**
     * Fades the volume indicator out before hiding it, while the brightness indicator above is
     * hidden at once.
     */
    private val hideVolumeRunnable = Runnable {
        binding.volumeIndicator.let { view ->
            view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }.start()
        }
    }
    private var radioOverlay: RadioOverlayView? = null

    private fun applyHomeWebViewPosition() {
        // Returns early once the activity is finishing or destroyed, so a late call does not touch
        // the binding's views.
        if (isFinishing || isDestroyed) return
        binding.webView.translationX = 0f
        binding.webView.translationY = 0f
        binding.webView.setPadding(0, 0, 0, 0)
        val layoutParams = binding.webView.layoutParams
        // Reassigns layoutParams only when the height differs, because assigning them requests a
        // new layout pass.
        if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            binding.webView.layoutParams = layoutParams
        }
    }

    private fun cancelRadioRefresh() {
        // Drops any pending silent refresh before clearing the URL, key and name it would use; the
        // name goes back to the same "Radio" default as the field.
        hideHandler.removeCallbacks(radioRefreshRunnable)
        currentRadioUrl = null
        currentRadioKey = null
        currentRadioName = "Radio"
    }

    private fun changeBrightness(brightness: Float) {
        val attributes = window.attributes
        attributes.screenBrightness = brightness
        window.attributes = attributes
        // A brightness of 0.456 shows as 45, and coerceIn keeps the label within 0 to 100.
        showBrightness((brightness * 100f).toInt().coerceIn(0, 100))
    }

    private fun changeVolume(volume: Int) {
        if (volume == lastVolume) return
        lastVolume = volume
        // Flags 0 sets the music stream without showing the system volume panel or playing a
        // sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        // Integer percentage: volume 7 with a maxVolume of 15 gives 700 / 15 = 46, and a maxVolume
        // of 0 shows 0 so nothing is divided by zero.
        showVolume(if (maxVolume > 0) (volume * 100 / maxVolume).coerceIn(0, 100) else 0)
    }

    private fun continueStartupAfterNotification() {
        if (!isFinishing && !isDestroyed) {
            showTermsDialogIfNeeded()
        }
    }

    private fun fetchConfigAndLoadUrl() {

        val db = FirebaseFirestore.getInstance()

        val taskM3U = db.collection("m3u_config").document("server").get()
        val taskAppSettings = db.collection("app_config").document("settings").get()

        // whenAllSuccess returns results in the order of the task list, so index 0 is the M3U
        // document and index 1 is the settings. If either read fails, only the failure listener
        // runs.
        Tasks.whenAllSuccess<DocumentSnapshot>(listOf(taskM3U, taskAppSettings)).addOnSuccessListener { snaps ->
            val m3uSnap = snaps[0]
            val appSnap = snaps[1]

            val cfg = m3uSnap.data ?: emptyMap<String, Any>()

            // The two servers pass different second arguments to normalizeServerOnOff: true for
            // github and false for codeberg.
            val githubOn = normalizeServerOnOff(cfg["github"], true)
            val codebergOn = normalizeServerOnOff(cfg["codeberg"], false)
            val serverMode = normalizeServerMode(cfg["mode"])

            val githubUrl = appSnap.getString("config")?.trim().orEmpty()
            val codebergUrl = appSnap.getString("linkPhu")?.trim().orEmpty()

            val candidates = mutableListOf<Pair<String, String>>()

            // GITHUB_ONLY or CODEBERG_ONLY keeps at most one source, and any other mode keeps both
            // in GitHub-then-Codeberg order, which loadM3UFromServerList walks from index 0. A
            // server counts only when its flag is on and its trimmed URL is non-empty.
            when (serverMode) {
                "GITHUB_ONLY" -> {
                    if (githubOn && githubUrl.isNotEmpty()) {
                        candidates.add(Pair("GitHub", githubUrl))
                    }
                }

                "CODEBERG_ONLY" -> {
                    if (codebergOn && codebergUrl.isNotEmpty()) {
                        candidates.add(Pair("Codeberg", codebergUrl))
                    }
                }

                else -> {
                    // AUTO
                    if (githubOn && githubUrl.isNotEmpty()) {
                        candidates.add(Pair("GitHub", githubUrl))
                    }

                    if (codebergOn && codebergUrl.isNotEmpty()) {
                        candidates.add(Pair("Codeberg", codebergUrl))
                    }
                }
            }

            // Written before the empty check, so the latest URLs and flags are saved even when the
            // maintenance dialog follows.
            getSharedPreferences(M3U_CACHE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(M3U_LAST_GITHUB_URL, githubUrl)
                .putString(M3U_LAST_CODEBERG_URL, codebergUrl)
                .putBoolean(M3U_LAST_GITHUB_ON, githubOn)
                .putBoolean(M3U_LAST_CODEBERG_ON, codebergOn)
                .apply()

            if (candidates.isEmpty()) {
                // Clears both the URL and the playlist, so no earlier content stays in use once no
                // source is available.
                hiddenCloudflareUrl = ""
                rawM3UContent = ""
                showMaintenanceDialog()
                return@addOnSuccessListener
            }

            Log.d(
                "TV365_M3U",
                "AUTO server candidates: ${candidates.joinToString { it.first }}"
            )

            loadM3UFromServerList(candidates, 0)

        }.addOnFailureListener { e ->
            Log.e("TV365_M3U", "Không đọc được cấu hình M3U", e)
            // A failed config read shows maintenance only when the held playlist does not start
            // with #EXTM3U (case ignored), so a playlist loaded earlier keeps working.
            if (rawM3UContent.trim().startsWith("#EXTM3U", ignoreCase = true).not()) {
                showMaintenanceDialog()
            }
        }
    }
    /**
     * Blocking fetch with 5-second connect and read timeouts, so it has to run off the main
     * thread. It returns null for any status other than 200, for text that does not start with
     * #EXTM3U, and for any exception.
     */
    private fun downloadM3U(urlStr: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192)
            // Reads the whole body as UTF-8, and use closes the reader even if reading throws.
            val txt = reader.use { it.readText() }
            // Bỏ ký tự BOM trước khi kiểm tra tiêu đề M3U
            val cleanTxt = txt
                .replace("\uFEFF", "")

            // Every BOM in the text is removed first, so a body starting with U+FEFF and then
            // #EXTM3U still passes. This check allows leading whitespace but is case-sensitive.
            if (!cleanTxt.trimStart().startsWith("#EXTM3U")) {
                Log.w("TV365_M3U", "Nguồn không phải M3U hợp lệ: $urlStr")
                return null
            }

            cleanTxt
        } catch (e: Exception) {
            Log.e("TV365_M3U", "Lỗi tải M3U: ${e.message}", e)
            null
        } finally {
            // Runs on every exit path, including the early null returns.
            connection?.disconnect()
        }
    }

    /**
     * Applies both the insets controller and the deprecated flags; bars revealed by a swipe show
     * only briefly and then hide again.
     */
    private fun enterFullscreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /**
     * Undoes enterFullscreen in reverse order: it shows the bars, clears the flags and lets the
     * decor fit system windows again before restoreHomeWebViewPosition runs.
     */
    private fun exitFullscreen() {
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        WindowCompat.setDecorFitsSystemWindows(window, true)
        restoreHomeWebViewPosition()
    }

    // Tìm tên kênh radio (dòng #EXTINF đứng trước) theo đúng URL trong nội dung M3U hiện tại
    private fun findRadioEntry(url: String): Pair<String, String>? {
        // Returns the first non-comment line equal to url, paired with the most recent #EXTINF
        // name, or with "Radio" if no #EXTINF came before it. It returns null when url is not in
        // the playlist.
        val lines = rawM3UContent.lines()
        var name: String? = null
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // Takes the text after the last comma, so "#EXTINF:-1 group-title="A,B",Station A"
                // gives "Station A", and a line with no comma gives the whole line.
                name = line.substringAfterLast(",").trim()
            } else if (line.isNotEmpty() && !line.startsWith("#") && line == url) {
                return Pair(name ?: "Radio", line)
            }
        }
        return null
    }

    // Tìm URL của kênh radio theo tên trong nội dung M3U đã cho
    private fun findRadioUrlByName(name: String, content: String): String? {
        var currentName: String? = null
        for (rawLine in content.lines()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                currentName = line.substringAfterLast(",").trim()
                continue
            }
            // The current name stays set until the next #EXTINF, so the first non-comment line
            // after a matching #EXTINF is returned.
            if (line.isNotEmpty() && !line.startsWith("#") && currentName == name) {
                return line
            }
        }
        return null
    }

    private fun getUnifiedPremiumDeviceId(): String {
        // Normalises the code, so " ab12 " becomes "AB12".
        return DeviceManager.getDeviceCode(this).trim().uppercase()
    }

    private var hiddenCloudflareUrl: String = ""
    /**
     * Holds the playlist text that findRadioEntry searches and that the failure listener in
     * fetchConfigAndLoadUrl checks for an #EXTM3U header.
     */
    private var rawM3UContent: String = ""
}
