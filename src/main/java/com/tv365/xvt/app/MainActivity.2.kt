/*
 * Runs the main screen, which hosts a web page and a Media3 video player and feeds the page a
 * channel playlist. At startup a config map chooses between a notice dialog and normal startup,
 * and a cached playlist is read from shared preferences. A list of servers is then tried one by
 * one until one returns usable M3U text, which is cached and pushed into the page through
 * JavaScript. Shared fields hold the playlist text, the server URL that supplied it and whether
 * the page is ready, and the push waits until the page is ready.
 */
package com.tv365.xvt.app

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import com.tv365.xvt.app.databinding.ActivityMainBinding
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import org.json.JSONObject
import unnamed.fo1
import unnamed.j41
import unnamed.j6

class MainActivity : j6() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Toggled only by aspectRatioClick on phones; true means the player fills the view and false
     * means it fits the video inside it.
     */
    private var phoneVideoZoomed = false
    private var radioOverlay: RadioOverlayView? = null
    /**
     * Gates notifyWebM3UReady; until this is true a downloaded playlist stays only in
     * rawM3UContent.
     */
    private var webPageReady = false
    /**
     * Holds the URL of the server whose playlist was accepted, and is cleared to empty when every
     * server fails.
     */
    private var hiddenCloudflareUrl: String = ""
    private var rawM3UContent: String = ""

    companion object {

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
            activity.playAdjacentMobileChannel(-1)
            activity.resetHideTimer()
        }

        private fun nextChannelClick(activity: MainActivity, view: View) {
            activity.playAdjacentMobileChannel(1)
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
        val text = fo1.i0(content).trim().toString()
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
        rawM3UContent = getSharedPreferences("tv365_m3u_cache", Context.MODE_PRIVATE)
            .getString("raw_m3u", "") ?: ""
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
        servers: List<j41>,
        index: Int,
        dispatchLocalData: Boolean = true
    ) {
        // Running past the end of the list means every server failed, and an empty list lands here
        // at once. The playlist and server URL are cleared, and the maintenance dialog is shown
        // only when dispatchLocalData is true.
        if (index >= servers.size) {
            Log.e("TV365_M3U", "T\u1ea5t c\u1ea3 m\u00e1y ch\u1ee7 M3U \u0111\u1ec1u th\u1ea5t b\u1ea1i.")
            hiddenCloudflareUrl = ""
            rawM3UContent = ""
            if (dispatchLocalData) runOnUiThread { showMaintenanceDialog() }
            return
        }

        val server = servers[index]
        val serverName = server.h as String
        val url = server.i as String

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
                    getSharedPreferences("tv365_m3u_cache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("raw_m3u", content)
                        .putString("last_success_url", url)
                        .apply()
                    hiddenCloudflareUrl = url
                    Log.d("TV365_M3U", "\u0110\u00e3 t\u1ea3i M3U th\u00e0nh c\u00f4ng t\u1eeb $serverName. LEN=${content.length}")
                    notifyWebM3UReady()
                } else {
                    Log.w("TV365_M3U", "$serverName kh\u00f4ng c\u00f3 M3U/k\u00eanh h\u1ee3p l\u1ec7, th\u1eed m\u00e1y ch\u1ee7 ti\u1ebfp theo.")
                    loadM3UFromServerList(servers, index + 1, dispatchLocalData)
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

}
