/*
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
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import androidx.media3.ui.AspectRatioFrameLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random
import unnamed.BaseActivity
import unnamed.DialogHelper

class MainActivity : BaseActivity() {
    private lateinit var binding: ActivityMainBinding
    private var rawM3UContent: String? = null
    /**
     * Returned to the page as is by getCloudflareUrl; null until set elsewhere.
     */
    private var hiddenCloudflareUrl: String? = null
    private var currentRadioUrl: String? = null
    private var currentRadioName: String? = null
    private var currentRadioKey: String? = null
    private var mobilePremiumChannelsLoading = false
    private var mobilePremiumEntitled = false
    /**
     * Cache of the premium_channels query; once non-null, withPremiumChannels answers from it
     * without another server read.
     */
    private var mobilePremiumRealtimeDocs: List<DocumentSnapshot>? = null
    /**
     * Cleared to false each time a channel starts, so a zoom state never carries over to the next
     * channel.
     */
    private var phoneVideoZoomed = false
    /**
     * Raised by one for every play request; only the request holding the latest value may start
     * playback.
     */
    private var premiumPlayRequestId = 0L
    private var tv365Player: TV365Player? = null

    companion object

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
            checkMobilePremiumForChannel(url) { allowed ->
                runOnUiThread {
                    if (allowed) {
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
            checkMobilePremiumForChannel(url) { allowed ->
                runOnUiThread {
                    if (allowed) {
                        startChannelPlayback(url, key, requestId)
                    } else {
                        showMobilePremiumRequiredDialog()
                    }
                }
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
                val radioName = findRadioEntry(url)?.name ?: "Radio"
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
            val qualityCheck = object : Runnable {
                override fun run() {
                }
            }
            binding.media3Container.post(qualityCheck)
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
        private fun getQrImage(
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
            dialog: DialogHelper,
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
