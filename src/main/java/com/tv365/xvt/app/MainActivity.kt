/*
 * Holds the main screen's state and the helpers that load the channel playlist and control
 * full-screen mode, brightness and volume. fetchConfigAndLoadUrl reads two Firestore documents
 * together and turns the server mode and on/off flags into an ordered list of playlist sources. It
 * saves the last seen values in shared preferences, then passes the list to loadM3UFromServerList,
 * or shows the maintenance dialog when no source is usable. downloadM3U does a blocking HTTP fetch
 * and accepts only text that starts with #EXTM3U. The radio lookup helpers search the playlist
 * text in rawM3UContent line by line, and cancelRadioRefresh clears the radio state used by
 * radioRefreshRunnable.
 *
 * Runs the main screen, which hosts a web page and a Media3 video player and feeds the page a
 * channel playlist. At startup a config map chooses between a notice dialog and normal startup,
 * and a cached playlist is read from shared preferences. A list of servers is then tried one by
 * one until one returns usable M3U text, which is cached and pushed into the page through
 * JavaScript. Shared fields hold the playlist text, the server URL that supplied it and whether
 * the page is ready, and the push waits until the page is ready.
 *
 * Runs startup, the terms prompt, exit confirmation, the volume overlay, a cached M3U refresh,
 * Firestore listeners and the return from playback to the WebView channel list. Firestore's
 * premium_config/system document is kept in premiumConfigDataCache, which both the one-shot
 * startup read and the realtime listener fill, so whichever arrives first spares the other a
 * network wait. The terms flow stores the acceptance time in SharedPreferences and copies it into
 * the WebView's localStorage so the native and web prompts agree. switchToChannelList undoes
 * player state in a fixed order and hands focus back to the WebView.
 *
 * Hosts the main screen, which has a web view and a Media3 player container driven by TV365Player;
 * onCreate styles and wires the player's buttons. Vertical swipes over the visible player change
 * the window brightness or the music stream volume, and their overlays hide shortly after the
 * finger lifts. onCreate starts background initializers, loads cached and bundled playlists and
 * opens two Firestore realtime listeners. onDestroy removes those listeners and clears their
 * cached data before it releases the player. AndroidBridge answers premium and free-platform
 * checks, using the cached premium config when it has one.
 *
 * Hosts the main screen, where a WebView page and a Media3 player area take turns on screen. The
 * page calls into the activity through AndroidBridge to read state, start or stop playback and
 * exit. A play request may first pass a premium check, then switches to landscape, shows the
 * player container, hides the WebView and, for radio URLs, puts up a RadioOverlayView. Premium
 * channel documents come from Firestore once and are cached in activity fields that the bridge
 * reads and writes.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.media.AudioManager
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.AspectRatioFrameLayout
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val M3U_LAST_SUCCESS_URL = "last_success_url"
        private const val M3U_LAST_GITHUB_URL = "last_github_url"
        private const val M3U_LAST_CODEBERG_URL = "last_codeberg_url"
        private const val M3U_LAST_GITHUB_ON = "last_github_on"
        private const val M3U_LAST_CODEBERG_ON = "last_codeberg_on"
        private const val M3U_CACHE_PREFS = "tv365_m3u_cache"
        private const val M3U_CACHE_KEY = "raw_m3u"

        private fun hideBrightnessOverlay(activity: MainActivity) {
            val view = activity.findViewById<View>(R.id.brightnessOverlay) ?: return
            // Fades out over 300 ms, then sets GONE so the overlay no longer takes up layout
            // space; a missing view is ignored.
            view.animate().alpha(0.0f).setDuration(300L).withEndAction { view.visibility = View.GONE }
        }

        private fun hideControlsFromRunnable(activity: MainActivity) {
            activity.hideControls()
        }

        private fun hideVolumeOverlay(activity: MainActivity) {
            val view = activity.findViewById<View>(R.id.volumeOverlay) ?: return
            view.animate().alpha(0.0f).setDuration(300L).withEndAction { view.visibility = View.GONE }
        }

        private fun termsDialogOnCreate(activity: MainActivity) {
            // Skips the dialog once the activity is finishing or destroyed, so no dialog is
            // attached to a window that is going away.
            if (!activity.isFinishing && !activity.isDestroyed) activity.showTermsDialogIfNeeded()
        }

        private fun prevChannelClick(activity: MainActivity, view: View) {
            // An offset of -1 steps back and +1 steps forward; the hide timer is reset afterwards
            // so the controls stay up after the tap.
            activity.tv365Player?.navigateChannel(-1)
            activity.resetHideTimer()
        }

        private fun nextChannelClick(activity: MainActivity, view: View) {
            activity.tv365Player?.navigateChannel(1)
            activity.resetHideTimer()
        }

        private fun channelListClick(activity: MainActivity, view: View) {
            activity.switchToChannelList()
        }

        private fun qualityClick(activity: MainActivity, view: View) {
            activity.showQualityDialog()
        }

        private fun aspectRatioClick(activity: MainActivity, view: View) {
            // A smallest width under 600 dp counts as a phone; on larger screens, or while the
            // player container is not visible, the tap does nothing.
            val isPhone = activity.resources.configuration.smallestScreenWidthDp < 600
            if (!isPhone || activity.binding.media3Container.visibility != View.VISIBLE) return
            activity.phoneVideoZoomed = !activity.phoneVideoZoomed
            activity.binding.playerView.resizeMode = if (activity.phoneVideoZoomed) {
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            // Swaps the button's accessibility description to match the new zoom state.
            activity.binding.btnAspectRatio.contentDescription = if (activity.phoneVideoZoomed) {
                "Tr\u00e0n vi\u1ec1n ngang - kh\u00f4ng c\u1eaft n\u1ed9i dung"
            } else {
                "Thu nh\u1ecf v\u1ec1 t\u1ef7 l\u1ec7 g\u1ed1c"
            }
            activity.showControls()
        }

        private fun sizeChannelButtons(activity: MainActivity) {
            val size = activity.binding.btnAspectRatio.width
            val h = activity.binding.btnAspectRatio.height
            // The aspect button must already be laid out; before layout its size is 0 and nothing
            // is resized.
            if (size <= 0 || h <= 0) return
            listOf(activity.binding.btnPrevChannel, activity.binding.btnNextChannel).forEach { b ->
                b.layoutParams = b.layoutParams.apply {
                    // Each channel button is scaled to 0.95 × 1.10 of the aspect button, e.g.
                    // width 48 gives 50.16, which rounds to 50, and height 40 gives 41.8, which
                    // rounds to 42; the result is never below 1.
                    width = (size * 0.95f * 1.10f).roundToInt().coerceAtLeast(1)
                    height = (h * 0.95f * 1.10f).roundToInt().coerceAtLeast(1)
                }
                b.gravity = Gravity.CENTER
                b.textAlignment = View.TEXT_ALIGNMENT_CENTER
                b.setPadding(0, 0, 0, 0)
                b.includeFontPadding = false
            }
        }

        private fun hideMedia3ButtonsFirstPass(activity: MainActivity) {
            activity.hideMedia3PreviousNextButtons()
        }

        private fun hideMedia3ButtonsSecondPass(activity: MainActivity) {
            // Does the same work as the first pass; calling it twice only re-hides the same views.
            activity.hideMedia3PreviousNextButtons()
        }

        private fun verifySignatureOnCreate(activity: MainActivity) {
            val valid = try { SignatureChecker.isValid(activity) } catch (e: Exception) { true }
            // On a failed check, shutdown runs on the UI thread, because finishing activities must
            // happen there.
            if (!valid) activity.runOnUiThread { finishAndExitProcess(activity) }
        }

        private fun finishAndExitProcess(activity: MainActivity) {
            // The isFinishing guard stops a second call from repeating the shutdown;
            // finishAffinity closes the task's activities and exitProcess(0) then ends the
            // process.
            if (activity.isFinishing) return
            activity.finishAffinity()
            exitProcess(0)
        }
    }
    /**
     * SharedPreferences file and key that hold the acceptance time as epoch milliseconds; a
     * missing key reads back as 0, meaning never accepted.
     */
    private val termsPrefsName = "tv365_terms_cache"
    private val termsAcceptedKey = "tv365_terms_accepted_at"
    /**
     * Set on the first showTermsDialogIfNeeded call of this launch whether or not the dialog is
     * shown, so later calls return at once.
     */
    private var termsDialogShownThisLaunch = false
    private var termsAcceptedThisLaunch = false
    /**
     * True from building the terms dialog until its dismiss listener runs.
     */
    private var termsDialogVisible = false

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the shortest gap between two terms prompts.
     */
    private val termsIntervalMs = 24L * 60L * 60L * 1000L

    // ====== KHAI BÁO BIẾN CHUẨN ======
    private val firestoreManager = FirestoreManager()
    private var currentRadioUrl: String? = null
    private var currentRadioKey: String? = null
    private var currentRadioName: String = "Radio"

    /**
     * Assigned in onCreate. hideRunnable, dispatchTouchEvent and the back callback all read it, so
     * they rely on onCreate having run first.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Created in onCreate and released in onDestroy. Every caller goes through ?. so a null player
     * turns each action into a no-op.
     */
    var tv365Player: TV365Player? = null
    private var mobilePremiumChannelsListener: ListenerRegistration? = null
    private var mobilePremiumChannelsLoading = false
    private var mobilePremiumRealtimeDocs: List<DocumentSnapshot>? = null

    private var webPageReady = false
    private var premiumConfigListener: ListenerRegistration? = null
    private var premiumConfigListenerStarted = false
    // RAM cache cho premium_config/system
    private var premiumConfigDataCache: Map<String, Any?>? = null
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
        hideControls()
        binding.playerView.hideController()
        if (binding.media3Container.visibility == View.VISIBLE) enterFullscreen()
    }

    /**
     * Set from FEATURE_TOUCHSCREEN in onCreate. When it is false, dispatchTouchEvent passes every
     * event straight through without any gesture handling.
     */
    private var isTouchDevice  = false
    /**
     * Set on ACTION_DOWN. startX decides which half of the screen the swipe controls, and startY
     * is the origin for the vertical distance.
     */
    private var startY         = 0f
    private var startX         = 0f
    /**
     * Brightness and volume captured at touch down. Each move computes an absolute value from
     * these, not a value added to the previous move.
     */
    private var initialBrightness = 0f
    private var initialVolume     = 0
    /**
     * Maximum of the music stream, read once in onCreate; it scales swipe distance into volume
     * steps.
     */
    private var maxVolume         = 0
    /**
     * Posted on the overlay views themselves, 800 ms after the finger lifts.
     */
    private val hideBrightnessRunnable = Runnable {
        findViewById<View>(R.id.brightnessOverlay)?.visibility = View.GONE
    }
    /**
     * Reset on every ACTION_DOWN and latched to true once the vertical drift passes 30 px.
     */
    private var isSwiping    = false
    /**
     * Starts at -1, which no stream volume can be, so the first changeVolume call is never skipped
     * as unchanged.
     */
    private var lastVolume = -1
    private lateinit var audioManager: android.media.AudioManager

    // BIẾN ĐỘ SÁNG VÀ VOLUME
    private var brightnessBeforeChannel: Float? = null
    /**
     * Fades the volume indicator out before hiding it, while the brightness indicator above is
     * hidden at once.
     */
    private val hideVolumeRunnable = Runnable {
        binding.volumeOverlay.let { view ->
            view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }.start()
        }
    }
    private var radioOverlay: RadioOverlayView? = null

    private var hiddenCloudflareUrl: String = ""
    /**
     * Holds the playlist text that findRadioEntry searches and that the failure listener in
     * fetchConfigAndLoadUrl checks for an #EXTM3U header.
     */
    private var rawM3UContent: String = ""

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

    private fun restoreHomeWebViewPosition() {
        applyHomeWebViewPosition()
        restoreHomeWebViewScroll()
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

    // A channel starts at the system brightness; the brightness it replaced comes back with the list.
    private fun resetBrightnessForChannel() {
        val attributes = window.attributes
        if (brightnessBeforeChannel == null) brightnessBeforeChannel = attributes.screenBrightness
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = attributes
    }

    private fun restoreBrightnessAfterChannel() {
        val saved = brightnessBeforeChannel ?: return
        val attributes = window.attributes
        attributes.screenBrightness = saved
        window.attributes = attributes
        brightnessBeforeChannel = null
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

    private fun handleStartupNotificationConfig(config: Map<String, Any?>) {
        val enabledRaw = config["notificationMobile"]?.toString() ?: ""

        // Only the string "ON", in any letter case, shows the notice; any other value, or a
        // missing key, continues normal startup.
        if (enabledRaw.equals("ON", true)) {
            // A missing or blank title or message falls back to the built-in text.
            val title = config["notificationMobileTitle"]?.toString()
                ?.takeIf { !it.isBlank() }
                ?: "\ud83d\udcf1 TV365 MOBILE \ud83d\udcf1 - \ud83d\udd14 TH\u00d4NG B\u00c1O \ud83d\udd14"

            val message = config["notificationMobileMessage"]?.toString()
                ?.takeIf { !it.isBlank() }
                ?: "\ud83d\udd27 H\u1ec7 Th\u1ed1ng Mobile \u0110ang B\u1ea3o Tr\u00ec N\u00e2ng C\u1ea5p \ud83d\udd27\n\n\u23f3 B\u1ea1n Vui L\u00f2ng Quay L\u1ea1i Sau \u23f3"

            showStartupNotification(title, message)
        } else {
            continueStartupAfterNotification()
        }
    }

    private fun hideControls() {
        binding.btnMinimize.visibility = View.GONE
        binding.btnMedia3Quality.visibility = View.GONE
        binding.btnAspectRatio.visibility = View.GONE
        binding.btnPrevChannel.visibility = View.GONE
        binding.btnNextChannel.visibility = View.GONE
    }

    private fun resetHideTimer() {
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 3_000L)
    }

    // Media3 player controls are looked up by resource name, since their ids are not known at compile time
    private fun hideMedia3PreviousNextButtons() {
        // getIdentifier returns 0 when no such id exists, so each view is hidden only when its id
        // resolves.
        val prevId = resources.getIdentifier("exo_prev", "id", packageName)
        val nextId = resources.getIdentifier("exo_next", "id", packageName)
        if (prevId != 0) {
            binding.playerView.findViewById<View>(prevId)?.visibility = View.GONE
        }
        if (nextId != 0) {
            binding.playerView.findViewById<View>(nextId)?.visibility = View.GONE
        }
    }

    private fun hideRadioOverlay() {
        cancelRadioRefresh()
        radioOverlay?.let { overlay ->
            binding.media3Container.removeView(overlay)
            overlay.visibility = View.GONE
        }
        // Also remove any stray radio overlays still attached to the container
        for (i in binding.media3Container.childCount - 1 downTo 0) {
            val child = binding.media3Container.getChildAt(i)
            if (child is RadioOverlayView) {
                binding.media3Container.removeViewAt(i)
                child.visibility = View.GONE
            }
        }
        radioOverlay = null
    }

    private fun isRadioUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        // Matching is a case-insensitive substring test on the whole URL, so any URL containing
        // one of these fragments counts.
        return lower.contains("zmdcdn.me") || lower.contains("/radio") || lower.contains("radio.") ||
            lower.contains("vov")
    }

    // A playlist is usable if it has the #EXTM3U header and at least one #EXTINF entry followed by a URL line
    private fun isUsableM3U(content: String): Boolean {
        val text = content.replace("\uFEFF", "").trim()
        if (text.startsWith("#EXTM3U", true)) {
            var sawExtinf = false
            for (line in text.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXTINF", true)) {
                    sawExtinf = true
                    continue
                }
                if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && sawExtinf) {
                    return true
                }
            }
        }
        return false
    }

    private fun loadCachedM3U() {
        // A missing cache yields an empty string, so rawM3UContent is never null.
        rawM3UContent = getSharedPreferences(M3U_CACHE_PREFS, Context.MODE_PRIVATE)
            .getString(M3U_CACHE_KEY, "") ?: ""
        Log.d("TV365_M3U", "M3U cache: ${rawM3UContent.length} k\u00fd t\u1ef1")
    }

    private fun loadLocalAsset() {
        if (isFinishing || isDestroyed) return
        val current = binding.webView.url ?: ""
        // The page loads only if the WebView is not already on it; because this is a prefix test,
        // the page with a query string or fragment also counts as loaded.
        if (!current.startsWith("file:///android_asset/index.html")) {
            binding.webView.loadUrl("file:///android_asset/index.html")
        }
    }

    private fun loadM3UFromServerList(
        servers: List<Pair<String, String>>,
        index: Int,
        showMaintenanceOnFailure: Boolean = true
    ) {
        // Running past the end of the list means every server failed, and an empty list lands here
        // at once. The playlist and server URL are cleared, and the maintenance dialog is shown
        // only when showMaintenanceOnFailure is true.
        if (index >= servers.size) {
            Log.e("TV365_M3U", "T\u1ea5t c\u1ea3 m\u00e1y ch\u1ee7 M3U \u0111\u1ec1u th\u1ea5t b\u1ea1i.")
            hiddenCloudflareUrl = ""
            rawM3UContent = ""
            if (showMaintenanceOnFailure) runOnUiThread { showMaintenanceDialog() }
            return
        }

        val server = servers[index]
        val serverName = server.first
        val url = server.second

        Log.d("TV365_M3U", "\u0110ang t\u1ea3i M3U t\u1eeb $serverName: $url")

        // Each server gets its own single-thread executor, so the waiting thread can bound the
        // download with a timeout; finally shuts it down whatever the outcome.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val future = executor.submit<String> { downloadM3U(url) }

        Thread {
            var downloaded: String? = null
            try {
                // Waits at most 6000 ms; on a timeout or error, downloaded stays null and the
                // download is cancelled with an interrupt.
                downloaded = future.get(6000, java.util.concurrent.TimeUnit.MILLISECONDS) // 6s mỗi Server
            } catch (e: java.util.concurrent.TimeoutException) {
                Log.w("TV365_M3U", "$serverName timeout, chuy\u1ec3n sang m\u00e1y ch\u1ee7 ti\u1ebfp theo.")
                future.cancel(true)
            } catch (e: Exception) {
                Log.e("TV365_M3U", "$serverName t\u1ea3i M3U th\u1ea5t b\u1ea1i: ${e.message}", e)
                future.cancel(true)
            } finally {
                executor.shutdownNow()
            }

            // The result is handled on the UI thread, so fields and preferences are written there.
            // A rejected result recurses with index + 1, which starts a fresh background thread
            // for the next server.
            runOnUiThread {
                val content = downloaded
                if (!content.isNullOrEmpty() && isUsableM3U(content)) {
                    rawM3UContent = content
                    // Both the playlist and the URL that served it are cached, so loadCachedM3U
                    // can restore the text on a later start.
                    getSharedPreferences(M3U_CACHE_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(M3U_CACHE_KEY, content)
                        .putString(M3U_LAST_SUCCESS_URL, url)
                        .apply()
                    hiddenCloudflareUrl = url
                    Log.d("TV365_M3U", "\u0110\u00e3 t\u1ea3i M3U th\u00e0nh c\u00f4ng t\u1eeb $serverName. LEN=${content.length}")
                    notifyWebM3UReady()
                } else {
                    Log.w("TV365_M3U", "$serverName kh\u00f4ng c\u00f3 M3U/k\u00eanh h\u1ee3p l\u1ec7, th\u1eed m\u00e1y ch\u1ee7 ti\u1ebfp theo.")
                    loadM3UFromServerList(servers, index + 1, showMaintenanceOnFailure)
                }
            }
        }.start()
    }

    private fun normalizeServerMode(raw: Any?): String {
        // Case-insensitive: "github_only" becomes "GITHUB_ONLY", and null or any unknown value
        // becomes "AUTO".
        return when (raw?.toString()?.uppercase(java.util.Locale.ROOT)) {
            "GITHUB_ONLY" -> "GITHUB_ONLY"
            "CODEBERG_ONLY" -> "CODEBERG_ONLY"
            else -> "AUTO"
        }
    }

    private fun normalizeServerOnOff(raw: Any?, default: Boolean): Boolean {
        // Numbers are truncated first, so 2.7 gives true and 0.5 gives false. Strings are trimmed
        // and uppercased, so " on " gives true. Unlisted strings and other types return default.
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().uppercase(java.util.Locale.ROOT)) {
                "ON", "1", "TRUE", "YES", "BAT", "B\u1eacT", "ENABLED", "\u0110ANG BAT", "\u0110ANG B\u1eacT" -> true
                "OFF", "0", "FALSE", "NO", "TAT", "T\u1eaeT", "DISABLED", "\u0110ANG TAT", "\u0110ANG T\u1eaeT" -> false
                else -> default
            }
            else -> default
        }
    }

    private fun notifyWebM3UReady() {
        if (!webPageReady || isFinishing || isDestroyed) return
        binding.webView.post {
            // JSONObject.quote turns the playlist into a quoted, escaped string literal, so
            // newlines and quotes in it cannot break the injected script.
            val json = JSONObject.quote(rawM3UContent)
            // The event is dispatched even when the page defines no setChannelsFromAndroid, and
            // script errors are caught inside the page and logged to its console.
            binding.webView.evaluateJavascript(
                """(function(){
                    try {
                        if (typeof window.setChannelsFromAndroid === 'function') {
                            window.setChannelsFromAndroid($json);
                        }
                        window.dispatchEvent(new Event('tv365M3UReady'));
                    } catch(e) { console.error('TV365 M3U bridge:', e); }
                })();""",
                null
            )
        }
    }

    // Pushes the premium_channels documents (id, name, mobilePremium) to the page as quoted JSON.
    private fun pushMobilePremiumChannelsToWeb(docs: List<DocumentSnapshot>? = mobilePremiumRealtimeDocs) {
        if (docs == null || !webPageReady || isFinishing || isDestroyed) return
        val list = JSONArray()
        docs.forEach { doc ->
            list.put(JSONObject().put("id", doc.id).put("name", doc.getString("name") ?: "")
                .put("mobilePremium", premiumConfigBoolean(doc.get("mobilePremium"))))
        }
        val json = JSONObject.quote(list.toString())
        binding.webView.post {
            binding.webView.evaluateJavascript(
                "(function(){try{if(typeof window.setPremiumChannelsFromAndroid==='function')" +
                    "window.setPremiumChannelsFromAndroid(JSON.parse($json));}catch(e){console.error('TV365 premium:',e);}})();",
                null
            )
        }
    }

    private fun pushMobilePremiumEntitlementToWeb() {
        if (!webPageReady || isFinishing || isDestroyed) return
        val entitled = mobilePremiumEntitled
        binding.webView.post {
            binding.webView.evaluateJavascript(
                "(function(){try{if(typeof window.setMobilePremiumFromAndroid==='function')" +
                    "window.setMobilePremiumFromAndroid($entitled);}catch(e){console.error('TV365 premium:',e);}})();",
                null
            )
        }
    }

    // Đưa trang web về đầu, xoá mọi dịch chuyển còn sót lại.
    private fun restoreHomeWebViewScroll() {
        if (!isFinishing && !isDestroyed) {
            binding.webView.scrollTo(0, 0)
            binding.webView.evaluateJavascript(
                "try{window.scrollTo(0,0);document.documentElement.scrollTop=0;document.body.scrollTop=0;document.documentElement.style.marginTop='0px';document.body.style.marginTop='0px';document.documentElement.style.transform='translateY(0)';document.body.style.transform='translateY(0)';}catch(e){}",
                null
            )
            binding.webView.requestLayout()
        }
    }

    private fun scheduleRadioRefresh() {
        hideHandler.removeCallbacks(radioRefreshRunnable)
        if (!currentRadioUrl.isNullOrEmpty()) {
            hideHandler.postDelayed(radioRefreshRunnable, 60_000L)
        }
    }

    // Reloads the playlist from the server that served it (the held one when there is none), looks
    // the station up by name and replays it when its link has changed.
    private fun refreshRadioLinkSilently() {
        val name = currentRadioName
        val serverUrl = hiddenCloudflareUrl
        Thread {
            val fresh = if (serverUrl.isNotEmpty()) downloadM3U(serverUrl) else null
            runOnUiThread {
                if (currentRadioUrl == null || currentRadioName != name || isFinishing || isDestroyed) return@runOnUiThread
                val url = findRadioUrlByName(name, fresh ?: rawM3UContent)
                if (url != null && url != currentRadioUrl) {
                    currentRadioUrl = url
                    tv365Player?.play(url, currentRadioKey, true)
                }
                scheduleRadioRefresh()
            }
        }.start()
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.userAgentString = "Dalvik/2.1.0 (Linux; U; Android 11)"
            settings.mediaPlaybackRequiresUserGesture = false
            settings.textZoom = 100
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.defaultFontSize = 16
            settings.defaultFixedFontSize = 13
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.setGeolocationEnabled(false)
            settings.databaseEnabled = true

            webChromeClient = object : WebChromeClient() {}

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    webPageReady = false
                    view?.evaluateJavascript(
                        """
                        (function(){
                          try {
                            const vnPos={coords:{latitude:16.0000,longitude:107.0000,accuracy:1,altitude:null,altitudeAccuracy:null,heading:null,speed:null},timestamp:Date.now()};
                            if (navigator.geolocation) {
                              navigator.geolocation.getCurrentPosition=function(ok,err,opt){ if(ok) ok(vnPos); };
                              navigator.geolocation.watchPosition=function(ok,err,opt){ if(ok) ok(vnPos); return 1; };
                              navigator.geolocation.clearWatch=function(){};
                            }
                            window.TV365_DEFAULT_COUNTRY='Việt Nam';
                            window.TV365_DEFAULT_LOCATION={latitude:16.0000,longitude:107.0000,country:'Việt Nam',city:'Việt Nam'};
                          } catch(e) {}
                        })();
                        """.trimIndent(),
                        null
                    )
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    applyHomeWebViewPosition()
                    webPageReady = true
                    notifyWebM3UReady()

                    // Push the premium entitlement and premium channels into the page.
                    pushMobilePremiumEntitlementToWeb()
                    pushMobilePremiumChannelsToWeb()
                    view?.evaluateJavascript(
                        """
                        (function(){
                          try {
                            window.TV365_DEFAULT_COUNTRY = 'Việt Nam';
                            window.TV365_DEFAULT_LOCATION = {
                              latitude: 16.0000,
                              longitude: 107.0000,
                              country: 'Việt Nam',
                              city: 'Việt Nam'
                            };
                            window.TV365_LOCATION_LOCKED = true;
                            window.TV365_DISABLE_GEOLOCATION = true;
                            if (navigator.geolocation) {
                              navigator.geolocation.getCurrentPosition = function(ok){
                                if (typeof ok === 'function') ok({coords:{latitude:16.0000,longitude:107.0000,accuracy:1},timestamp:Date.now()});
                              };
                              navigator.geolocation.watchPosition = function(ok){
                                if (typeof ok === 'function') ok({coords:{latitude:16.0000,longitude:107.0000,accuracy:1},timestamp:Date.now()});
                                return 1;
                              };
                              navigator.geolocation.clearWatch = function(){};
                            }
                            var loc = document.getElementById('locationWidget');
                            if (loc) loc.textContent = '🇻🇳 Việt Nam';
                          } catch(e) {}
                        })();
                        """.trimIndent(),
                        null
                    )
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }
            }

            addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        }
    }

    private fun showBrightness(percent: Int) {
        val overlay = findViewById<View>(R.id.brightnessOverlay)
        overlay?.apply {
            alpha = 1f
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.icon)?.apply {
                visibility = View.VISIBLE
                text = "☀️"
            }
            findViewById<ProgressBar>(R.id.progressBrightness)?.apply {
                visibility = View.VISIBLE
                progress = percent.coerceIn(0, max)
            }
            findViewById<TextView>(R.id.valueBrightness)?.apply {
                visibility = View.VISIBLE
                text = "$percent%"
            }
            bringToFront()
        }
    }

    private fun showControls() {
        binding.btnMinimize.visibility = View.VISIBLE
        binding.btnMinimize.bringToFront()

        // Nút chất lượng chỉ hiện khi player đang chạy
        if (binding.media3Container.visibility == View.VISIBLE) {
            binding.btnMedia3Quality.visibility = View.VISIBLE
            binding.btnMedia3Quality.bringToFront()

            // Chỉ điện thoại nhỏ mới hiện nút tỷ lệ, và không hiện khi đang phát radio.
            val shouldShowPhoneRatioButton = resources.configuration.smallestScreenWidthDp < 600 && currentRadioUrl == null
            binding.btnAspectRatio.visibility = if (shouldShowPhoneRatioButton) View.VISIBLE else View.GONE
            binding.btnAspectRatio.bringToFront()

            binding.btnPrevChannel.visibility = View.VISIBLE
            binding.btnNextChannel.visibility = View.VISIBLE
            binding.btnPrevChannel.bringToFront()
            binding.btnNextChannel.bringToFront()
            hideMedia3PreviousNextButtons()
        } else {
            binding.btnMedia3Quality.visibility = View.GONE
            binding.btnAspectRatio.visibility = View.GONE
        }

        resetHideTimer()
    }

    private fun showStartupNotification(title: String, message: String) {
        if (isFinishing || isDestroyed) return

        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(22).toFloat()
                setColor(Color.rgb(28, 43, 68))
                setStroke(dp(1), Color.rgb(75, 125, 190))
            }
        }

        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(12))
        }

        val messageView = TextView(this).apply {
            text = message
            setTextColor(Color.rgb(235, 242, 250))
            textSize = 17f
            gravity = Gravity.CENTER
            setLineSpacing(dp(2).toFloat(), 1.05f)
            setPadding(dp(4), dp(4), dp(4), dp(18))
        }

        val okButton = TextView(this).apply {
            text = "ĐÓNG"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setPadding(dp(20), dp(12), dp(20), dp(12))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(Color.rgb(238, 126, 32))
            }
        }

        content.addView(titleView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        content.addView(messageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        content.addView(okButton, LinearLayout.LayoutParams(
            dp(120),
            dp(48)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val dialog = AlertDialog.Builder(this)
            .setView(content)
            .setCancelable(false)
            .show()

        okButton.setOnClickListener {
            dialog.dismiss()
            finishAffinity()
            finishAndRemoveTask()
        }

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.72f }
            val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        okButton.requestFocus()
    }

    private fun showMaintenanceDialog() {
        if (maintenanceDialogShown || isFinishing || isDestroyed) return
        maintenanceDialogShown = true

        runOnUiThread {
            val density = resources.displayMetrics.density
            fun dp(value: Int) = (value * density).toInt()

            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(22), dp(24), dp(20))
                background = GradientDrawable().apply {
                    cornerRadius = dp(22).toFloat()
                    setColor(Color.rgb(18, 31, 49))
                    setStroke(dp(1), Color.rgb(90, 135, 190))
                }
            }

            val titleView = TextView(this).apply {
                text = "⚠️  MÁY CHỦ ĐANG BẢO TRÌ"
                setTextColor(Color.WHITE)
                textSize = 19f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
            }

            val messageView = TextView(this).apply {
                text = "Máy chủ đang bảo trì kênh"
                setTextColor(Color.rgb(225, 235, 245))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, dp(18))
            }

            val okButton = TextView(this).apply {
                text = "ĐÓNG"
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(13).toFloat()
                    setColor(Color.rgb(45, 118, 205))
                }
                isClickable = true
                isFocusable = true
                setPadding(dp(30), dp(12), dp(30), dp(12))
            }

            content.addView(titleView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            content.addView(messageView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            content.addView(okButton, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))

            val dialog = AlertDialog.Builder(this)
                .setView(content)
                .setCancelable(false)
                .create()

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setOnShowListener {
                dialog.window?.setLayout(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            dialog.show()

            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            okButton.setOnClickListener {
                dialog.dismiss()

                // Bấm ĐÓNG là thoát app, không chỉ đóng hộp thoại.
                finishAffinity()
                exitProcess(0)
            }
        }
    }

    private fun showQualityDialog() {
        resetHideTimer()
        val qualities = tv365Player?.getAvailableQualities() ?: emptyList()
        val options = arrayListOf("AUTO").apply { addAll(qualities) }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Chọn chất lượng")
            .setItems(options) { _, which ->
                // Mục đầu tiên là AUTO (-1), các mục khác là số dòng, ví dụ "720p".
                val quality = if (which == 0) -1 else options[which].replace("p", "").toIntOrNull() ?: 0
                tv365Player?.setQuality(quality)
                binding.btnMedia3Quality.text = options[which]
                resetHideTimer()
            }
            .create()
            .show()
    }

    private fun showRadioOverlay(station: String) {
        currentRadioName = if (station.isBlank()) "Radio" else station
        val overlay = RadioOverlayView(this, currentRadioName)
        radioOverlay = overlay
        binding.media3Container.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.bringToFront()
        binding.btnAspectRatio.visibility = View.GONE
        binding.btnMinimize.bringToFront()
        binding.btnMedia3Quality.bringToFront()
    }

    /**
     * A cached config is passed straight to handleStartupNotificationConfig without touching the
     * network. Otherwise the document is read once. A missing document gives null data, so the
     * handler gets an empty map but the cache stays null and the next call reads again. A failed
     * read skips the handler and goes straight to continueStartupAfterNotification, so startup
     * still moves on when offline.
     */
    private fun showStartupNotificationThenTerms() {
        // Có cache — hiển thị ngay, không cần chờ Firestore
        val cached = premiumConfigDataCache
        if (cached != null) {
            handleStartupNotificationConfig(cached)
            return
        }
        // Chưa có cache: đọc Firestore
        com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("premium_config")
            .document("system")
            .get()
            .addOnSuccessListener { doc ->
                premiumConfigDataCache = doc.data
                handleStartupNotificationConfig(doc.data ?: emptyMap())
            }
            .addOnFailureListener {
                continueStartupAfterNotification()
            }
    }

    /**
     * Builds the exit confirmation in code. It returns early if the activity is finishing or
     * destroyed, because a dialog cannot attach to a dead window.
     */
    private fun showStyledExitDialog() {
        if (isFinishing || isDestroyed) return
        val density = resources.displayMetrics.density
        // This local dp shadows the class-level dp with the same formula, value × density
        // truncated.
        fun dp(value: Int) = (value * density).toInt()

        // Panel chính – bo tròn lớn
        val root = android.widget.LinearLayout(this).apply {
            setOrientation(android.widget.LinearLayout.VERTICAL)
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(android.graphics.Color.rgb(12, 27, 46))
                setStroke(dp(2), android.graphics.Color.rgb(72, 132, 220))
            }
        }

        val title = android.widget.TextView(this).apply {
            text = "THOÁT ỨNG DỤNG"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 20f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
        }
        root.addView(title)

        val message = android.widget.TextView(this).apply {
            text = "Bạn Có Muốn Thoát App TV365 Hay Không ?"
            setTextColor(android.graphics.Color.rgb(225, 238, 250))
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(16), 0, dp(16))
        }
        root.addView(message)

        // lateinit lets the button click listeners capture dialog before builder.create() assigns
        // it. Clicks can only happen after show(), so the field is always set by then.
        lateinit var dialog: AlertDialog

        val buttonRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
        }

        val btnNo = android.widget.TextView(this).apply {
            text = "KHÔNG"
            setTextColor(android.graphics.Color.rgb(220, 232, 245))
            textSize = 15f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(13).toFloat()
                setColor(android.graphics.Color.rgb(42, 61, 86))
            }
            setOnClickListener { dialog.dismiss() }
        }

        val btnYes = android.widget.TextView(this).apply {
            text = "CÓ - Hẹn Gặp Lại"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 15f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(13).toFloat()
                setColor(android.graphics.Color.rgb(45, 118, 205))
            }
            setOnClickListener {
                // Dismiss before finish so the dialog window is not left attached to a finishing
                // activity.
                dialog.dismiss()
                finish()
            }
        }

        // Both buttons have width 0 and weight 1, so they split the row equally. Only "no" has the
        // 8dp end margin that forms the gap.
        val btnParams = android.widget.LinearLayout.LayoutParams(0, dp(50), 1f)
        btnNo.layoutParams = android.widget.LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginEnd = dp(8) }
        btnYes.layoutParams = btnParams

        buttonRow.addView(btnNo)
        buttonRow.addView(btnYes)
        root.addView(buttonRow)

        val builder = AlertDialog.Builder(this).setView(root)
        // Cancelable, so back or a touch outside closes it like "no".
        builder.setCancelable(true)
        dialog = builder.create()
        dialog.show()
        // The window is styled after show() because it only exists from then on. For example, a
        // 1080px-wide screen gives a panel width of (1080 × 0.88).toInt() = 950px.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.also { it.dimAmount = 0.72f }
            val w = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(w, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Shows the non-cancelable terms dialog at most once per launch and at most once per 24 hours
     * after an acceptance.
     */
    private fun showTermsDialogIfNeeded() {
        if (termsDialogShownThisLaunch || isFinishing || isDestroyed) return

        val prefs = getSharedPreferences(termsPrefsName, MODE_PRIVATE)
        val lastReadAt = prefs.getLong(termsAcceptedKey, 0L)
        val now = System.currentTimeMillis()

        // If acceptance was 10 hours ago, now − lastReadAt = 36,000,000, which is below the
        // interval, so the prompt is skipped. At 25 hours it is shown. If the clock has moved
        // behind the stored time, the difference is negative and the prompt is also skipped.
        if (lastReadAt > 0L && now - lastReadAt < termsIntervalMs) {
            termsDialogShownThisLaunch = true
            return
        }

        // Marked as shown before the dialog is built, so a second call during this launch cannot
        // stack a second dialog.
        termsDialogShownThisLaunch = true
        termsDialogVisible = true

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(20).toFloat()
                setColor(android.graphics.Color.rgb(12, 27, 46))
                setStroke(dp(1), android.graphics.Color.rgb(72, 112, 150))
            }
        }

        val title = android.widget.TextView(this).apply {
            text = "📜  ĐIỀU KHOẢN SỬ DỤNG"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 20f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, dp(10))
        }
        container.addView(title, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Đường kẻ phân cách dưới tiêu đề
        val divider = android.view.View(this).apply {
            setBackgroundColor(android.graphics.Color.rgb(65, 105, 145))
        }
        container.addView(divider, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1)
        ))

        val subtitle = android.widget.TextView(this).apply {
            text = "Vui lòng đọc kỹ trước khi tiếp tục sử dụng TV365"
            setTextColor(android.graphics.Color.rgb(180, 205, 225))
            textSize = 13f
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(10), 0, dp(12))
        }
        container.addView(subtitle, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val termsBox = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(android.graphics.Color.rgb(7, 18, 32))
                setStroke(dp(1), android.graphics.Color.rgb(45, 76, 108))
            }
        }

        val termsNativeText =
            "TV365 là ứng dụng tổng hợp và hiển thị dữ liệu qua M3U, MPD có sẵn từ các bên khác và công khai trên Internet.\n\n" +
            "Chúng tôi không lưu trữ, không lưu bản sao và không tải lên bất kỳ nội dung phương tiện nào lên máy chủ của mình.\n\n" +
            "Trách nhiệm về bản quyền nội dung thuộc về các trang web lưu trữ máy chủ của bên thứ ba.\n\n" +
            "Bằng việc bấm \"ĐỒNG Ý\", bạn hiểu rõ và chấp nhận các điều khoản trên khi sử dụng ứng dụng này."

        val termsText = android.widget.TextView(this).apply {
            text = termsNativeText
            setTextColor(android.graphics.Color.rgb(232, 240, 248))
            textSize = 14f
            setLineSpacing(dp(2).toFloat(), 1.08f)
        }
        termsBox.addView(termsText, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(termsBox, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val btnAccept = android.widget.TextView(this).apply {
            text = "✓  ĐỒNG Ý & TIẾP TỤC"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 15f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
            isClickable = true
            isFocusable = true
            setPadding(dp(12), dp(13), dp(12), dp(13))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(13).toFloat()
                setColor(android.graphics.Color.rgb(48, 105, 190))
            }
        }
        val btnParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            dp(50)
        ).apply {
            topMargin = dp(16)
        }
        container.addView(btnAccept, btnParams)

        val builder = AlertDialog.Builder(this).setView(container)
        // Not cancelable: back and outside taps do nothing, so the accept button is the only way
        // to close it.
        builder.setCancelable(false)
        val dialog = builder.create()

        // Runs on every dismiss, which here only comes from the accept button.
        dialog.setOnDismissListener {
            termsDialogVisible = false
        }

        btnAccept.setOnClickListener {
            val acceptedAt = System.currentTimeMillis()
            // apply() writes asynchronously. The in-memory prefs already hold the new time, so a
            // later check in this process sees it.
            prefs.edit().putLong(termsAcceptedKey, acceptedAt).apply()
            // Đồng bộ thời điểm đồng ý sang WebView và ẩn modal điều khoản phía web.
            val webPrefsKey = "tv365_terms_last_read_v2"
            // acceptedAt is a Long, so the interpolated script contains only digits inside the
            // quotes. The script writes it to localStorage and hides a termsModal element if the
            // page has one. The try/catch keeps a page without localStorage from raising a script
            // error.
            binding.webView.evaluateJavascript(
                "(function(){try{localStorage.setItem('$webPrefsKey','$acceptedAt');var m=document.getElementById('termsModal');if(m)m.style.display='none';}catch(e){}})();",
                null
            )
            termsAcceptedThisLaunch = true
            dialog.dismiss()
        }

        // The show listener repeats the same window setup that follows show(). Whichever runs last
        // leaves the window at 90% width with a 0.72 dim.
        dialog.setOnShowListener {
            val win = dialog.window ?: return@setOnShowListener
            win.setBackgroundDrawableResource(android.R.color.transparent)
            win.setDimAmount(0.72f)
            val width = (resources.displayMetrics.widthPixels * 0.90f).toInt()
            win.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.also { it.dimAmount = 0.72f }
            val width = (resources.displayMetrics.widthPixels * 0.90f).toInt()
            setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * For example, with density 2.75, dp(20) = (20 × 2.75).toInt() = 55px. Fractions are dropped,
     * not rounded.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Makes the volume overlay fully visible and fills in its icon, bar and label. Nothing happens
     * if the overlay is not in the current layout.
     */
    private fun showVolume(value: Int) {
        val overlay = findViewById<View>(R.id.volumeOverlay)
        if (overlay != null) {

            overlay.alpha = 1f
            overlay.visibility = View.VISIBLE

            val icon = overlay.findViewById<TextView>(R.id.icon)
            icon?.visibility = View.VISIBLE
            icon?.text = "🔊"

            val bar = overlay.findViewById<ProgressBar>(R.id.progressVolume)
            if (bar != null) {
                bar.visibility = View.VISIBLE
                // The bar is clamped to 0..max, but the label prints the raw value, so an input of
                // 120 shows "120%" while the bar sits at max.
                bar.progress = value.coerceIn(0, bar.max)
            }

            val valueText = overlay.findViewById<TextView>(R.id.valueVolume)
            valueText?.visibility = View.VISIBLE
            valueText?.text = "$value%"

            // Raised above sibling views so the player surface cannot hide it.
            overlay.bringToFront()
        }
    }

    /**
     * Rebuilds the server list from the URLs stored in tv365_m3u_cache. GitHub is enabled by
     * default and Codeberg is not, and when both are used GitHub comes first at index 0. Blank or
     * missing URLs are left out, and an empty list returns without loading anything.
     */
    private fun startFastCachedM3URefresh() {
        if (isFinishing || isDestroyed) return
        val prefs = getSharedPreferences(M3U_CACHE_PREFS, Context.MODE_PRIVATE)
        val servers = ArrayList<Pair<String, String>>()
        val githubEnabled = prefs.getBoolean(M3U_LAST_GITHUB_ON, true)
        val codebergEnabled = prefs.getBoolean(M3U_LAST_CODEBERG_ON, false)
        val githubUrl = prefs.getString(M3U_LAST_GITHUB_URL, "")?.trim().orEmpty()
        val codebergUrl = prefs.getString(M3U_LAST_CODEBERG_URL, "")?.trim().orEmpty()

        if (githubEnabled && githubUrl.isNotEmpty()) {
            servers.add(Pair("GitHub", githubUrl))
        }
        if (codebergEnabled && codebergUrl.isNotEmpty()) {
            servers.add(Pair("Codeberg", codebergUrl))
        }

        if (servers.isEmpty()) return
        loadM3UFromServerList(servers, 0, false)
    }

    /**
     * The non-null registration acts as the guard, so repeated calls attach only one listener.
     */
    private fun startMobilePremiumChannelsRealtimeListener() {
        if (mobilePremiumChannelsListener != null) return
        mobilePremiumChannelsListener = com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("premium_channels")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error the callback returns and leaves mobilePremiumRealtimeDocs and the
                    // loading flag as they were.
                    android.util.Log.e("TV365_PREMIUM", "Lỗi realtime premium_channels", error)
                    return@addSnapshotListener
                }
                // Bỏ qua snapshot từ cache offline; chỉ xử lý snapshot về từ server.
                if (snapshot == null || snapshot.metadata.isFromCache) return@addSnapshotListener
                // The latest server document list replaces the cache and is sent to the web page.
                val docs = snapshot.documents
                mobilePremiumRealtimeDocs = docs
                mobilePremiumChannelsLoading = false
                pushMobilePremiumChannelsToWeb(docs)
            }
    }

    /**
     * premiumConfigListenerStarted is set before the listener is attached, so a second call
     * returns even while the registration is still being created.
     */
    private fun startPremiumConfigRealtimeListener() {
        if (premiumConfigListenerStarted) return
        premiumConfigListenerStarted = true
        premiumConfigListener = com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("premium_config")
            .document("system")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    android.util.Log.e("TV365_PREMIUM", "Lỗi realtime premium_config", error)
                    return@addSnapshotListener
                }
                // A missing document or null snapshot stores null here. This clears the cache that
                // showStartupNotificationThenTerms relies on, so its next call reads Firestore
                // again.
                premiumConfigDataCache = snapshot?.data
                refreshMobilePremiumEntitlement(snapshot?.data)
            }
    }

    // Entitled when the config makes the mobile platform free, or this device's licence is active
    // and unexpired; the result is pushed to the page.
    private fun refreshMobilePremiumEntitlement(config: Map<String, Any?>?) {
        if (isMobilePlatformFreeFromConfig(config ?: emptyMap())) {
            mobilePremiumEntitled = true
            pushMobilePremiumEntitlementToWeb()
            return
        }
        checkPurchasedMobilePremium { result ->
            mobilePremiumEntitled = result.allowed
            pushMobilePremiumEntitlementToWeb()
        }
    }

    /**
     * Leaves playback and shows the WebView channel list. The player stops before brightness is
     * restored. The orientation is forced to portrait before exitFullscreen, and the media
     * container is hidden before insets are re-requested, so the WebView is laid out for the
     * portrait, non-fullscreen window.
     */
    private fun switchToChannelList() {
        hideRadioOverlay()
        tv365Player?.stop()
        restoreBrightnessAfterChannel()
        binding.playerView.resizeMode =
            androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
        phoneVideoZoomed = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        exitFullscreen()
        binding.media3Container.visibility = View.GONE
        binding.webView.requestApplyInsets()
        restoreHomeWebViewPosition()
        hideControls()
        // Pending hide runnables are removed before the overlays are hidden, so none can run later
        // against a view that is already gone.
        findViewById<View>(R.id.brightnessOverlay)?.apply {
            removeCallbacks(hideBrightnessRunnable)
            visibility = View.GONE
        }
        findViewById<View>(R.id.volumeOverlay)?.apply {
            removeCallbacks(hideVolumeRunnable)
            visibility = View.GONE
        }

        // Made visible, then given focus so key and remote input go to the channel list.
        binding.webView.visibility = View.VISIBLE
        binding.webView.requestFocus()
    }

    // Keeps the layout independent of the system font scale.
    override fun attachBaseContext(newBase: Context) {
        // Copies the current configuration so that only the font scale changes and every other
        // setting is kept.
        val config = Configuration(newBase.resources.configuration).apply {
            fontScale = 1.0f
        }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    // Vertical swipes over the player: left half changes brightness, right half changes volume.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Gestures apply only on touch devices, to non-null events, and while both the player
        // container and the player view are visible; otherwise the event is dispatched normally.
        if (!isTouchDevice) return super.dispatchTouchEvent(ev)
        if (ev == null) return super.dispatchTouchEvent(ev)
        if (binding.media3Container.visibility != View.VISIBLE) return super.dispatchTouchEvent(ev)
        if (binding.playerView.visibility != View.VISIBLE)      return super.dispatchTouchEvent(ev)

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX        = ev.x
                startY        = ev.y
                isSwiping     = false
                // A negative screenBrightness means the window sets no override, so the swipe
                // starts from 0.5 instead.
                initialBrightness = window.attributes.screenBrightness
                if (initialBrightness < 0) initialBrightness = 0.5f
                initialVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                lastVolume    = initialVolume
                // Cancels pending overlay hides so that an overlay still showing from the last
                // swipe does not vanish partway through a new one.
                showControls()
                findViewById<View>(R.id.brightnessOverlay)
                    ?.removeCallbacks(hideBrightnessRunnable)
                findViewById<View>(R.id.volumeOverlay)
                    ?.removeCallbacks(hideVolumeRunnable)
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaY = startY - ev.y
                // The 30 px threshold keeps taps and small jitter from changing anything. deltaY
                // is positive when the finger moves up.
                if (!isSwiping && abs(deltaY) > 30) isSwiping = true
                if (isSwiping) {
                    val height = binding.root.height.toFloat()
                    if (startX < binding.root.width / 2) {
                        // A full brightness unit takes height / 2.5 px. With height 2000 that is
                        // 800 px, so a 400 px upward swipe from 0.5 gives 1.0. Only a floor of
                        // 0.01 is applied here.
                        val newBrightness = initialBrightness + (deltaY / (height / 2.5f))
                        changeBrightness(newBrightness.coerceAtLeast(0.01f))
                    } else {
                        // With height 2000, maxVolume 15 and initial volume 5, a 400 px upward
                        // swipe adds (400 / 800 * 15).toInt() = 7, giving 12. The result is
                        // clamped to 0..maxVolume, and toInt truncates toward zero in both
                        // directions.
                        val newVolume = initialVolume + (deltaY / (height / 2.5f) * maxVolume).toInt()
                        changeVolume(newVolume.coerceIn(0, maxVolume))
                    }
                }
            }

            // Only overlays that are currently visible get a hide scheduled. Removing the callback
            // first leaves a single pending hide.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                findViewById<View>(R.id.brightnessOverlay)?.let { overlay ->
                    if (overlay.visibility == View.VISIBLE) {
                        overlay.removeCallbacks(hideBrightnessRunnable)
                        overlay.postDelayed(hideBrightnessRunnable, 800)
                    }
                }
                findViewById<View>(R.id.volumeOverlay)?.let { overlay ->
                    if (overlay.visibility == View.VISIBLE) {
                        overlay.removeCallbacks(hideVolumeRunnable)
                        overlay.postDelayed(hideVolumeRunnable, 800)
                    }
                }
            }
        }
        // The event is always forwarded, so taps and the player's controls still work during a
        // swipe.
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixes the screen to portrait and keeps it on while this activity is shown.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // TvProjectInitializer runs on a new raw thread, not on the main thread.
        Thread(TvProjectInitializer(this)).start()

        // A missing touchscreen feature disables the swipe gestures entirely.
        isTouchDevice = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        audioManager  = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        maxVolume     = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)

        tv365Player = TV365Player(this, binding.playerView)
        binding.playerView.setShowPreviousButton(false)
        binding.playerView.setShowNextButton(false)

        // Deferred with post so the controller's exo_prev and exo_next views can be looked up and
        // hidden; this is done in addition to the setShow…Button(false) calls.
        binding.playerView.post {
            val prevBtn      = binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_prev)
            val nextBtn      = binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_next)

            prevBtn?.visibility  = View.GONE
            nextBtn?.visibility  = View.GONE
        }
        // Runs 250 ms after onCreate, once the player view has had time to lay out.
        binding.playerView.postDelayed({
            tv365Player?.invalidateVideoSizeForSafeLogo()
        }, 250)

        // Converts dp to pixels; at density 3, 48 dp becomes 144 px.
        val dp = resources.displayMetrics.density
        // Gives a button an orange 8 dp rounded outline, a 48 dp square size and 6 dp padding.
        // Margins are set only when the params support them, and square params are created when
        // the button has none.
        fun Button.styleChannelButton(symbol: String) {
            val bg = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                cornerRadius = 8f * dp
                setColor(Color.TRANSPARENT)
            }
            // coerceAtLeast(1) keeps the outline visible at low density; at 0.5, 1.5 dp would
            // otherwise truncate to 0 px.
            val strokeWidth = (1.5f * dp).toInt().coerceAtLeast(1)
            bg.setStroke(strokeWidth, Color.rgb(255, 152, 0))
            background = bg
            val pad = (6 * dp).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = (layoutParams ?: ViewGroup.LayoutParams((48f * dp).toInt(), (48f * dp).toInt())).apply {
                width  = (48f * dp).toInt()
                height = (48f * dp).toInt()
                if (this is ViewGroup.MarginLayoutParams) {
                    leftMargin  = (10f * dp).toInt()
                    bottomMargin = (10f * dp).toInt()
                }
            }
            text = symbol
        }

        binding.btnPrevChannel.styleChannelButton("‹")
        binding.btnNextChannel.styleChannelButton("›")

        // Posted so the button's params come from its attached parent. This sets a 38 dp square
        // with a 48 dp bottom margin.
        binding.btnAspectRatio.post {
            val density    = resources.displayMetrics.density
            val buttonSize = (38f * density).toInt()
            val params     = binding.btnAspectRatio.layoutParams ?: ViewGroup.LayoutParams(buttonSize, buttonSize)
            params.width  = buttonSize
            params.height = buttonSize
            if (params is ViewGroup.MarginLayoutParams) {
                params.marginStart  = (10f * density).toInt()
                params.bottomMargin = (48f * density).toInt()
            }
            binding.btnAspectRatio.layoutParams = params
        }

        // Both channel buttons are styled but start hidden.
        binding.btnPrevChannel.visibility = View.GONE
        binding.btnNextChannel.visibility = View.GONE

        val btnMinimize: View = binding.btnMinimize
        val minimizeStroke = (1.5f * dp).toInt()
        btnMinimize.background = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = dp * 7f
            setColor(Color.TRANSPARENT)
            setStroke(if (minimizeStroke < 1) 1 else minimizeStroke, Color.rgb(255, 152, 0))
        }
        // The padding here is 7 raw pixels, not dp.
        btnMinimize.setPadding(7, 7, 7, 7)
        val minimizeParams = btnMinimize.layoutParams
        minimizeParams.width  = (40f * dp).toInt()
        minimizeParams.height = minimizeParams.width
        if (minimizeParams is ViewGroup.MarginLayoutParams) {
            val margin = (dp * 10f).toInt()
            minimizeParams.marginStart = margin
            minimizeParams.topMargin   = margin
        }
        btnMinimize.layoutParams = minimizeParams
        // Draws the minimize button above its siblings in the same parent.
        btnMinimize.bringToFront()

        // navigateChannel receives -1 for previous and 1 for next.
        binding.btnPrevChannel.setOnClickListener { tv365Player?.navigateChannel(-1) }
        binding.btnNextChannel.setOnClickListener { tv365Player?.navigateChannel(1)  }

        binding.btnMinimize.setOnClickListener {
            tv365Player?.animateVideoContainer(expand = false)
        }

        binding.btnMedia3Quality.setOnClickListener {
            // If the button is wider than it is tall, it is shifted up 6 dp before the quality
            // menu opens.
            if (it.width > it.height) { it.translationY = (-6f * dp) }
            showQualityDialog()
        }

        binding.btnAspectRatio.setOnClickListener { tv365Player?.toggleAspectRatioOverlayMode() }

        val aspectStroke = (1.8f * dp).toInt()
        val bg = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = 7f * dp
            setColor(Color.TRANSPARENT)
            setStroke(if (aspectStroke < 1) 1 else aspectStroke, Color.rgb(255, 152, 0))
        }
        val inset = (3f * dp).toInt()
        // The outline is inset 3 dp on the left and right only.
        binding.btnAspectRatio.background = InsetDrawable(bg, inset, 0, inset, 0)
        // Clearing the tint keeps the theme from recoloring the outline drawable.
        binding.btnAspectRatio.backgroundTintList = null
        binding.btnAspectRatio.apply {
            text             = "⛶"
            setTextColor(Color.WHITE)
            textSize         = 24f
            gravity          = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // The minimum sizes are zeroed so the 38 dp size set in the posted block is not
            // enlarged.
            minWidth         = 0
            minHeight        = 0
            minimumWidth     = 0
            minimumHeight    = 0
            elevation  = dp * 12f
            isClickable = true
            isFocusable = false
        }

        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back goes from the player to the channel list first, then back through web
                // history, and shows the exit dialog only when neither applies.
                when {
                    binding.media3Container.visibility == View.VISIBLE -> switchToChannelList()
                    binding.webView.canGoBack()                       -> binding.webView.goBack()
                    else                                              -> showStyledExitDialog()
                }
            }
        })

        // Cached and bundled playlist data load before the refresh, the listeners and the config
        // fetch start.
        setupWebView()
        loadCachedM3U()
        loadLocalAsset()
        startFastCachedM3URefresh()
        startPremiumConfigRealtimeListener()
        startMobilePremiumChannelsRealtimeListener()
        fetchConfigAndLoadUrl()
        // RadioAudioInitializer runs on the main thread 650 ms after startup.
        binding.root.postDelayed(RadioAudioInitializer(this), 650)
        // The startup notice (premium_config notificationMobile) and then the terms prompt.
        binding.root.post { showStartupNotificationThenTerms() }
    }

    /**
     * The listeners are removed and the caches and started flag cleared before super.onDestroy.
     * Pending hides are then cancelled, and the player is released last.
     */
    override fun onDestroy() {
        premiumConfigListener?.remove()
        premiumConfigListener = null

        mobilePremiumChannelsListener?.remove()
        mobilePremiumChannelsListener = null
        mobilePremiumRealtimeDocs = null
        premiumConfigDataCache = null
        premiumConfigListenerStarted = false

        super.onDestroy()
        hideHandler.removeCallbacks(hideRunnable)
        findViewById<View>(R.id.brightnessOverlay)?.removeCallbacks(hideBrightnessRunnable)
        findViewById<View>(R.id.volumeOverlay)?.removeCallbacks(hideVolumeRunnable)
        hideRadioOverlay()
        tv365Player?.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // When focus returns while the player container is visible, fullscreen is entered again.
        if (binding.media3Container.visibility == View.VISIBLE) enterFullscreen()
    }

    private fun premiumConfigBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() == 1
            is String -> value.trim().lowercase(Locale.ROOT) in setOf("1", "on", "yes", "true")
            else -> false
        }
    }

    private fun normalizePremiumName(name: String): String {
        if (name.isBlank()) return ""
        val normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
        val withoutMarks = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            .matcher(normalized)
            .replaceAll("")
        return withoutMarks
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "")
    }

    private fun checkPurchasedMobilePremium(callback: (AccessResult) -> Unit) {
        val deviceCode = getMobileDeviceCode()
        if (deviceCode.isBlank()) {
            callback(AccessResult(allowed = false, blocked = false, blockReason = "Không xác định được thiết bị."))
            return
        }

        firestoreManager.getOrCreateDevice(deviceCode, false) { license ->
            if (license == null) {
                callback(AccessResult(allowed = false, blocked = false, blockReason = null))
                return@getOrCreateDevice
            }

            if (license.blocked) {
                callback(AccessResult(allowed = false, blocked = true, blockReason = license.blockReason))
                return@getOrCreateDevice
            }

            if (!license.active) {
                callback(AccessResult(allowed = false, blocked = false, blockReason = null))
                return@getOrCreateDevice
            }

            val expiresAt = license.expiresAt
            val expired = expiresAt != null && System.currentTimeMillis() >= expiresAt.toDate().time
            callback(AccessResult(allowed = !expired, blocked = false, blockReason = null))
        }
    }

    private fun getMobileDeviceCode(): String {
        return DeviceManager.getDeviceCode(this@MainActivity).trim().uppercase(Locale.ROOT)
    }

    private fun isMobilePlatformFreeFromConfig(config: Map<String, Any?>): Boolean {
        val freeAll = premiumConfigBoolean(config["freeAll"])
        val freeMobile = premiumConfigBoolean(config["freeMobile"])
        val premiumGlobal = config["premiumGlobalMobile"]?.toString()?.trim()?.uppercase(Locale.ROOT)
        val globalOff = premiumGlobal == "OFF" || premiumGlobal == "FALSE" || premiumGlobal == "0"
        return freeAll || freeMobile || globalOff
    }

    /**
     * Methods here are called from page JavaScript on a WebView thread, not the UI thread, so
     * anything touching views or the activity goes through runOnUiThread.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun confirmExit() {
            runOnUiThread { finishAffinity() }
        }

        @JavascriptInterface
        fun isMobilePremiumActive(): Boolean = mobilePremiumEntitled

        @JavascriptInterface
        fun getRawM3U(): String? = rawM3UContent

        @JavascriptInterface
        fun getCloudflareUrl(): String? = hiddenCloudflareUrl

        @JavascriptInterface
        fun getDeviceCode(): String = DeviceManager.getDeviceCode(this@MainActivity)
            .trim().uppercase(Locale.ROOT)

        /**
         * The four location getters return fixed constants and never read the device location.
         */
        @JavascriptInterface
        fun getCountryName(): String = "Việt Nam"

        @JavascriptInterface
        fun getLatitude(): Double = 16.0

        @JavascriptInterface
        fun getLongitude(): Double = 107.0

        @JavascriptInterface
        fun getLocationName(): String = "Việt Nam"

        @JavascriptInterface
        fun stopChannel() {
            runOnUiThread { switchToChannelList() }
        }

        @JavascriptInterface
        fun playChannelWithPremiumHint(
            url: String,
            key: String?,
            channelId: String?,
            channelType: String?,
            premiumHint: Boolean,
        ) {
            // The id is taken before any branch, so even a request that ends in the dialog makes
            // older pending requests stale.
            val requestId = ++premiumPlayRequestId
            // The page's hint decides the first two paths without a server check: hinted and not
            // entitled shows the dialog, hinted and entitled plays at once.
            if (premiumHint && !mobilePremiumEntitled) {
                runOnUiThread { showMobilePremiumRequiredDialog() }
                return
            }
            if (premiumHint && mobilePremiumEntitled) {
                runOnUiThread {
                    startChannelPlayback(url, key, requestId)
                }
                return
            }
            // Without a hint, checkMobilePremiumForChannel decides; its answer may arrive later,
            // which is why the request id is carried along.
            checkMobilePremiumForChannel(url) { requiresPremium ->
                runOnUiThread {
                    if (requestId != premiumPlayRequestId) return@runOnUiThread
                    if (!requiresPremium || mobilePremiumEntitled) {
                        startChannelPlayback(url, key, requestId)
                    } else {
                        showMobilePremiumRequiredDialog()
                    }
                }
            }
        }

        @JavascriptInterface
        fun playChannel(
            url: String,
            key: String?,
        ) {
            // Same as the unhinted path above: every call goes through
            // checkMobilePremiumForChannel before playback.
            val requestId = ++premiumPlayRequestId
            checkMobilePremiumForChannel(url) { requiresPremium ->
                runOnUiThread {
                    if (requestId != premiumPlayRequestId) return@runOnUiThread
                    if (!requiresPremium || mobilePremiumEntitled) {
                        startChannelPlayback(url, key, requestId)
                    } else {
                        showMobilePremiumRequiredDialog()
                    }
                }
            }
        }

        @JavascriptInterface
        fun playChannelWithPremiumHint(streamUrl: String, channelName: String?, mobilePremiumHint: Boolean) {
            val requestId = ++premiumPlayRequestId
            if (mobilePremiumHint && !mobilePremiumEntitled) {
                runOnUiThread { showMobilePremiumRequiredDialog(false, null) }
                return
            }
            if (mobilePremiumHint) {
                runOnUiThread { startChannelPlayback(streamUrl, channelName, requestId) }
                return
            }

            val urlKey = streamUrl.trim()
            val premiumKey = normalizePremiumName(channelName.orEmpty())
            checkMobilePremiumForChannel(findM3UTvgId(urlKey), channelName, premiumKey, urlKey) { requiresPremium ->
                // A newer play request supersedes this one
                if (requestId != premiumPlayRequestId) return@checkMobilePremiumForChannel
                runOnUiThread {
                    if (requestId != premiumPlayRequestId) return@runOnUiThread
                    if (requiresPremium && !mobilePremiumEntitled) {
                        showMobilePremiumRequiredDialog(false, null)
                        return@runOnUiThread
                    }
                    startChannelPlayback(streamUrl, channelName, requestId)
                }
            }
        }

        private fun checkMobilePremiumForChannel(
            tvgId: String,
            channelName: String?,
            premiumKey: String,
            urlKey: String,
            callback: (Boolean) -> Unit
        ) {
            withPremiumChannels { docs ->
                // Without the premium list every channel is treated as premium
                if (docs == null) {
                    callback(true)
                    return@withPremiumChannels
                }

                if (tvgId.isNotEmpty()) {
                    val exactDoc = docs.firstOrNull { it.id.trim() == tvgId }
                    if (exactDoc != null) {
                        val required = premiumConfigBoolean(exactDoc.get("mobilePremium"))
                        Log.d("NOVAVIEW_PREMIUM", "Kênh=$channelName tvgId=$tvgId exactFirebase=${exactDoc.id} mobilePremium=$required")
                        callback(required)
                        return@withPremiumChannels
                    }
                }

                var required = false
                for (doc in docs) {
                    if (premiumConfigBoolean(doc.get("mobilePremium"))) {
                        val data = doc.data ?: emptyMap<String, Any?>()
                        val firestoreName = data["name"]?.toString()?.trim().orEmpty()
                        val firestoreUrl = data["url"]?.toString()?.trim().orEmpty()
                        val firestoreChannelUrl = data["channelUrl"]?.toString()?.trim().orEmpty()
                        val firestoreStreamUrl = data["streamUrl"]?.toString()?.trim().orEmpty()

                        val matchByName = premiumKey.isNotEmpty() && normalizePremiumName(firestoreName) == premiumKey
                        val matchByUrl = urlKey.isNotEmpty() && (firestoreUrl == urlKey || firestoreChannelUrl == urlKey || firestoreStreamUrl == urlKey)

                        if (matchByName || matchByUrl) {
                            required = true
                            break
                        }
                    }
                }

                Log.d("NOVAVIEW_PREMIUM", "Kênh=$channelName tvgId=$tvgId mobilePremium=$required")
                callback(required)
            }
        }

        private fun showMobilePremiumRequiredDialog(
            blocked: Boolean = false,
            reason: String? = null
        ) {
            if (isFinishing || isDestroyed) return

            val density = resources.displayMetrics.density
            fun dp(value: Int): Int = (value * density).toInt()

            val root = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(22), dp(20), dp(22), dp(18))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(22).toFloat()
                    setColor(Color.rgb(16, 27, 48))
                    setStroke(dp(2), Color.rgb(76, 132, 220))
                }
            }

            root.addView(TextView(this@MainActivity).apply {
                text = if (blocked) "🔒  PREMIUM BỊ KHÓA" else "🔒  MOBILE PREMIUM"
                setTextColor(Color.WHITE)
                textSize = 20f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            root.addView(View(this@MainActivity).apply {
                setBackgroundColor(Color.rgb(70, 105, 150))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(12)
                bottomMargin = dp(12)
            })

            root.addView(TextView(this@MainActivity).apply {
                text = if (blocked) {
                    "Thiết bị này đang bị khóa Premium." + if (!reason.isNullOrBlank()) "\n\nLý do: $reason" else ""
                } else {
                    "Kênh này yêu cầu Mobile Premium.\n\nVui lòng liên hệ NovaView để kích hoạt Premium."
                }
                setTextColor(Color.rgb(235, 242, 250))
                textSize = 15f
                gravity = Gravity.CENTER
                setLineSpacing(dp(2).toFloat(), 1.08f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            if (!blocked) {
                root.addView(TextView(this@MainActivity).apply {
                    text = "🆔 ID THIẾT BỊ: ${getMobileDeviceCode()}"
                    setTextColor(Color.rgb(255, 220, 120))
                    textSize = 14f
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(14), 0, 0)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                val qrContainer = FrameLayout(this@MainActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dp(16).toFloat()
                        setColor(Color.WHITE)
                        setStroke(dp(1), Color.rgb(205, 220, 235))
                    }
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                }

                val qrImage = ImageView(this@MainActivity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(Color.WHITE)
                }

                qrContainer.addView(
                    qrImage,
                    FrameLayout.LayoutParams(dp(190), dp(190), Gravity.CENTER)
                )

                root.addView(qrContainer, LinearLayout.LayoutParams(dp(208), dp(208)).apply {
                    topMargin = dp(14)
                    bottomMargin = dp(8)
                })

                root.addView(TextView(this@MainActivity).apply {
                    text = "📱 Quét mã QR để liên hệ NovaView"
                    setTextColor(Color.rgb(190, 215, 240))
                    textSize = 13f
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                // The QR bitmap is produced off the main thread and shown on the UI thread
                Thread {
                    loadQrImage(ConfigManager.getQrUrl(), this@MainActivity, qrImage)
                }.start()
            }

            root.addView(TextView(this@MainActivity).apply {
                text = "ĐÓNG"
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(13), dp(12), dp(13))
                background = GradientDrawable().apply {
                    cornerRadius = dp(13).toFloat()
                    setColor(Color.rgb(45, 118, 205))
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)).apply {
                topMargin = dp(14)
            })

            val dialog = AlertDialog.Builder(this@MainActivity)
                .setView(root)
                .setCancelable(true)
                .create()

            // The close button is the last child of the dialog layout
            root.getChildAt(root.childCount - 1).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()

            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.attributes = window.attributes.apply {
                    dimAmount = 0.78f
                }
                val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
                val height = LinearLayout.LayoutParams.WRAP_CONTENT
                window.setLayout(width, height)
            }
        }

        private fun findM3UTvgId(cleanUrl: String): String {
            // The tvg-id of the latest #EXTINF line belongs to the stream URL line after it
            var pendingTvgId = ""
            rawM3UContent.lineSequence().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("#EXTINF", ignoreCase = true)) {
                    pendingTvgId = Regex("tvg-id=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                        .find(trimmed)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.trim()
                        .orEmpty()
                } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && trimmed == cleanUrl) {
                    return pendingTvgId
                }
            }
            return ""
        }

        // Uses the cached premium config when present, otherwise fetches it once.
        private fun checkMobilePlatformFree(callback: (Boolean) -> Unit) {
            // With a cached config the callback runs synchronously; otherwise it runs once
            // getPremiumConfig answers. A null result counts as not free, and either freeAll or
            // freeMobile makes the mobile platform free.
            val config = premiumConfigDataCache
            if (config != null) {
                callback(isMobilePlatformFreeFromConfig(config))
                return
            }
            firestoreManager.getPremiumConfig(false) { premiumConfig: PremiumConfig? ->
                if (premiumConfig == null) {
                    callback(false)
                } else {
                    callback(premiumConfig.freeAll || premiumConfig.freeMobile)
                }
            }
        }

        private fun checkMobilePremiumForChannel(channelName: String, callback: (Boolean) -> Unit) {
            // Falls back to an empty name when findRadioEntry returns null.
            val radioName = findRadioEntry(channelName)?.first?.trim() ?: ""
            val normalizedRadioName = normalizePremiumName(radioName)
            val trimmedName = channelName.trim()
            val tvgId = findM3UTvgId(channelName).trim()
            // An entry matches on the trimmed channel name, on the tvg id, or on the normalized
            // radio name. The last two tests apply only when their value is non-empty. For channel
            // " News " with tvg id "news.hd", an entry "news.hd" matches, and an empty entry
            // cannot match an empty tvg id.
            withPremiumChannels { docs ->
                if (docs == null) {
                    callback(true)
                    return@withPremiumChannels
                }
                val premiumChannels = docs.filter { premiumConfigBoolean(it.get("mobilePremium")) }
                    .flatMap { listOfNotNull(it.id, it.getString("name")) }
                val isPremium = premiumChannels.any { premiumName ->
                    val name = premiumName.trim()
                    name == trimmedName ||
                        (tvgId.isNotEmpty() && name == tvgId) ||
                        (radioName.isNotEmpty() && normalizePremiumName(name) == normalizedRadioName)
                }
                callback(isPremium)
            }
        }

        private fun startChannelPlayback(
            url: String,
            key: String?,
            requestId: Long,
        ) {
            // Drops stale requests: if channel A got id 5 and channel B got id 6 before A's check
            // answered, A arrives with 5, which no longer equals 6, and is ignored.
            if (requestId != premiumPlayRequestId) return
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            resetBrightnessForChannel()
            // Screens whose smallest width is 600 dp or more zoom to fill; a 360 dp phone gets
            // FIT, showing the whole frame.
            val shortestDp = resources.configuration.smallestScreenWidthDp
            val targetResizeMode = if (shortestDp >= 600) {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            phoneVideoZoomed = false
            binding.playerView.resizeMode = targetResizeMode
            binding.webView.visibility = View.GONE
            binding.media3Container.visibility = View.VISIBLE
            // The container is raised above its siblings so the player draws on top of the hidden
            // WebView.
            binding.media3Container.bringToFront()
            hideRadioOverlay()
            // For radio URLs the URL, key and name are stored before play, so later radio handling
            // can find the current station; an unknown entry falls back to the name "Radio".
            val isRadio = isRadioUrl(url)
            if (isRadio) {
                currentRadioUrl = url
                currentRadioKey = key
                val radioName = findRadioEntry(url)?.first ?: "Radio"
                currentRadioName = radioName
                showRadioOverlay(radioName)
                scheduleRadioRefresh()
            }
            tv365Player?.play(url, key, isRadio)
            // Fullscreen is applied now and again after 350 ms and 1000 ms through the container's
            // message queue.
            enterFullscreen()
            binding.media3Container.postDelayed({ enterFullscreen() }, 350)
            binding.media3Container.postDelayed({ enterFullscreen() }, 1000)
            val requestStart = System.currentTimeMillis()
            binding.media3Container.post(QualityCheckRunnable(this@MainActivity, isRadio, requestStart))
            showControls()
        }

        /**
         * Answers from the cache when it is filled; otherwise reads the premium_channels
         * collection with Source.SERVER, so Firestore's local cache is never used, and hands null
         * to the callback on failure.
         */
        private fun withPremiumChannels(callback: (List<DocumentSnapshot>?) -> Unit) {
            mobilePremiumRealtimeDocs?.let { docs ->
                callback(docs)
                return
            }
            // While a load is marked in flight, a second server query is issued rather than
            // waiting on the first; on success it stores the result and clears the flag like the
            // main path.
            if (mobilePremiumChannelsLoading) {
                FirebaseFirestore.getInstance()
                    .collection("premium_channels")
                    .get(Source.SERVER)
                    .addOnSuccessListener { snapshot ->
                        val docs = snapshot.documents
                        mobilePremiumRealtimeDocs = docs
                        mobilePremiumChannelsLoading = false
                        pushMobilePremiumChannelsToWeb(docs)
                        callback(docs)
                    }.addOnFailureListener {
                        callback(null)
                    }
                return
            }
            // Set before the query starts and cleared on both success and failure of this query.
            mobilePremiumChannelsLoading = true
            FirebaseFirestore.getInstance()
                .collection("premium_channels")
                .get(Source.SERVER)
                .addOnSuccessListener { snapshot ->
                    val docs = snapshot.documents
                    mobilePremiumRealtimeDocs = docs
                    mobilePremiumChannelsLoading = false
                    // Successful results are pushed to the page before the caller's callback runs.
                    pushMobilePremiumChannelsToWeb(docs)
                    callback(docs)
                }.addOnFailureListener { error ->
                    Log.e("TV365_PREMIUM", "Không thể tải danh sách Premium từ Server", error)
                    mobilePremiumChannelsLoading = false
                    callback(null)
                }
        }

        // Downloads the QR image from qrUrl and shows it once the stream is closed.
        private fun loadQrImage(
            qrUrl: String,
            activity: MainActivity,
            qrImage: ImageView,
        ) {
            // Opens a blocking network stream, so this must run off the main thread; Android
            // rejects network access on it.
            try {
                val bitmap = URL(qrUrl).openStream().use { input ->
                    BitmapFactory.decodeStream(input)
                }
                // The bitmap is only posted when it decoded and the activity is still alive, so a
                // late download never touches a closed screen.
                if (bitmap != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity.runOnUiThread { qrImage.setImageBitmap(bitmap) }
                }
            } catch (e: Exception) {
                Log.e("TV365_PREMIUM", "Không tải được QR_ADMIN.jpg", e)
            }
        }

        private fun dismissRequiredDialog(
            dialog: AlertDialog,
            unlockButton: View,
        ) {
            dialog.dismiss()
        }

}

    /**
     * Draws a full-size animated radio panel: a rounded card with a rotating gradient border, a
     * title, the station name and a bar meter that moves toward random targets.
     */
    class RadioOverlayView(context: Context, private val channelName: String) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Current bar heights, as fractions of the meter height; the meter has 56 bars.
         */
        private val bars = FloatArray(56) { Random.nextFloat() }
        private val target = FloatArray(56) { Random.nextFloat() }
        private val random = Random
        private var borderPhase = 0f
        private val tick = object : Runnable {
            override fun run() {
                for (i in bars.indices) {
                    // Each tick moves a bar 32% of the way to its target; from 0.2 toward 0.8 it
                    // becomes 0.2 + 0.6 × 0.32 = 0.392.
                    bars[i] += (target[i] - bars[i]) * 0.32f
                    if (abs(target[i] - bars[i]) < 0.035f) {
                        // A bar within 0.035 of its target gets a new target between 0.08 and 1.0.
                        target[i] = 0.08f + random.nextFloat() * 0.92f
                    }
                }
                // At 2.4 degrees every 75 ms the border gradient turns once in 150 ticks, about
                // 11.25 seconds.
                borderPhase = (borderPhase + 2.4f) % 360f
                invalidate()
                postDelayed(this, 75)
            }
        }

        init {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            bgPaint.color = Color.rgb(8, 27, 48)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = dp(7f)
            // The animation loop starts when the view is created and reposts itself until the view
            // is detached.
            post(tick)
        }

        private fun dp(value: Float) = value * resources.displayMetrics.density

        override fun onDetachedFromWindow() {
            // Stops the self-posting tick, so a detached overlay no longer redraws.
            removeCallbacks(tick)
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0 || h <= 0) return
            val stroke = dp(7f)
            val radius = dp(18f)
            // The card is inset by the stroke width on every side so the 7 dp border is not
            // clipped at the view edge.
            val outer = RectF(stroke, stroke, w - stroke, h - stroke)
            canvas.drawRoundRect(outer, radius, radius, bgPaint)

            val cx = w / 2f
            val cy = h / 2f
            borderPaint.shader = SweepGradient(
                cx,
                cy,
                intArrayOf(
                    Color.rgb(98, 232, 255),
                    Color.rgb(168, 123, 255),
                    Color.rgb(255, 85, 168),
                    Color.rgb(98, 232, 255),
                ),
                null,
            ).also { shader ->
                val matrix = Matrix()
                // Rotating the sweep gradient's local matrix around the centre by borderPhase
                // makes the border colours turn without rebuilding the colour list.
                matrix.setRotate(borderPhase, cx, cy)
                shader.setLocalMatrix(matrix)
            }
            canvas.drawRoundRect(outer, radius, radius, borderPaint)
            borderPaint.shader = null

            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            paint.textSize = dp(40f)
            paint.shader = LinearGradient(
                0f,
                0f,
                w,
                0f,
                intArrayOf(
                    Color.rgb(98, 232, 255),
                    Color.rgb(168, 123, 255),
                    Color.rgb(255, 85, 168),
                ),
                null,
                Shader.TileMode.CLAMP,
            )
            // Text rows sit at fixed fractions of the view height (24.5%, 32.5% and 86%), so the
            // layout scales with the view.
            canvas.drawText("🎵 RADIO ✨ TV365 🎵", cx, h * 0.245f, paint)
            paint.shader = null

            paint.textSize = dp(22f)
            paint.color = Color.WHITE
            paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            canvas.drawText("🎧  Đang Phát 🎧 $channelName 🎧", cx, h * 0.325f, paint)

            val left = stroke + dp(24f)
            val right = w - stroke - dp(24f)
            val top = h * 0.39f
            val baseline = h * 0.73f
            val gap = dp(2.2f)
            // Bar width shares the inner span after the gaps: with 1000 px width at density 1, the
            // span is 938, the 55 gaps take 121, and each bar gets about 14.6 px.
            val barWidth = ((right - left) - gap * (bars.size - 1)) / bars.size
            for ((index, value) in bars.withIndex()) {
                // Heights are floored at 4% so a bar near zero still shows as a sliver.
                val barHeight = (baseline - top) * value.coerceAtLeast(0.04f)
                val x = left + index * (barWidth + gap)
                paint.style = Paint.Style.FILL
                // Each bar gets its own vertical gradient spanning only its height, so every bar
                // shows the full colour range whatever its size.
                paint.shader = LinearGradient(
                    0f,
                    baseline - barHeight,
                    0f,
                    baseline,
                    intArrayOf(
                        Color.rgb(98, 232, 255),
                        Color.rgb(168, 123, 255),
                        Color.rgb(255, 85, 168),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                canvas.drawRect(x, baseline - barHeight, x + barWidth, baseline, paint)
            }
            paint.shader = null

            paint.textSize = dp(15f)
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            paint.color = Color.WHITE
            canvas.drawText(
                "🎧  Mẹo Hay: Tắt Màn Hình ĐT Vẫn Nghe Được Âm Thanh  🎧",
                cx,
                h * 0.86f,
                paint,
            )
        }
    }
}
