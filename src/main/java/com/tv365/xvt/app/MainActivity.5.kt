/*
 * Hosts the main screen, which has a web view and a Media3 player container driven by TV365Player;
 * onCreate styles and wires the player's buttons. Vertical swipes over the visible player change
 * the window brightness or the music stream volume, and their overlays hide shortly after the
 * finger lifts. onCreate starts background initializers, loads cached and bundled playlists and
 * opens two Firestore realtime listeners. onDestroy removes those listeners and clears their
 * cached data before it releases the player. AndroidBridge answers premium and free-platform
 * checks, using the cached premium config when it has one.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import kotlin.math.abs

class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate. hideRunnable, dispatchTouchEvent and the back callback all read it, so
     * they rely on onCreate having run first.
     */
    lateinit var binding: ActivityMainBinding

    private val firestoreManager = FirestoreManager()

    /**
     * Created in onCreate and released in onDestroy. Every caller goes through ?. so a null player
     * turns each action into a no-op.
     */
    var tv365Player: TV365Player? = null

    /**
     * Pending hideRunnable callbacks on this main-thread handler are removed in onDestroy.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { binding.playerView.hideController() }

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
    private val hideVolumeRunnable = Runnable {
        findViewById<View>(R.id.volumeOverlay)?.visibility = View.GONE
    }
    /**
     * Reset on every ACTION_DOWN and latched to true once the vertical drift passes 30 px.
     */
    private var isSwiping    = false
    /**
     * Seeded with the starting volume on each touch down.
     */
    private var lastVolume   = 0
    private lateinit var audioManager: android.media.AudioManager

    /**
     * The started flag and both caches are reset in onDestroy. checkMobilePlatformFree reads
     * premiumConfigDataCache before it falls back to a fetch.
     */
    private var premiumConfigListener: ListenerRegistration? = null
    private var premiumConfigListenerStarted = false
    private var premiumConfigDataCache: Map<String, Any?>? = null
    private var mobilePremiumChannelsListener: ListenerRegistration? = null
    private var mobilePremiumRealtimeDocs: List<DocumentSnapshot>? = null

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
                    val dy     = startY - ev.y
                    val height = binding.root.height.toFloat()
                    if (startX < binding.root.width / 2) {
                        // A full brightness unit takes height / 2.5 px. With height 2000 that is
                        // 800 px, so a 400 px upward swipe from 0.5 gives 1.0. Only a floor of
                        // 0.01 is applied here.
                        val newBrightness = initialBrightness + (dy / (height / 2.5f))
                        changeBrightness(newBrightness.coerceAtLeast(0.01f))
                    } else {
                        // With height 2000, maxVolume 15 and initial volume 5, a 400 px upward
                        // swipe adds (400 / 800 * 15).toInt() = 7, giving 12. The result is
                        // clamped to 0..maxVolume, and toInt truncates toward zero in both
                        // directions.
                        val newVolume = initialVolume + (dy / (height / 2.5f) * maxVolume).toInt()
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
            if (it.width.let { w -> it.height < w }) { it.translationY = (-6f * dp) }
            showMedia3QualityMenu(binding.btnMedia3Quality)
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

    /**
     * An inner class, so it reads the activity's caches and helpers directly.
     */
    inner class AndroidBridge {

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
            // Falls back to an empty name when findRadioEntry returns null or its h value is null.
            val radioName = (findRadioEntry(channelName)?.h as String?)?.trim() ?: ""
            val normalizedRadioName = normalizePremiumName(radioName)
            val trimmedName = channelName.trim()
            val tvgId = findM3UTvgId(channelName).trim()
            // An entry matches on the trimmed channel name, on the tvg id, or on the normalized
            // radio name. The last two tests apply only when their value is non-empty. For channel
            // " News " with tvg id "news.hd", an entry "news.hd" matches, and an empty entry
            // cannot match an empty tvg id.
            withPremiumChannels { premiumChannels: List<String> ->
                val isPremium = premiumChannels.any { premiumName ->
                    val name = premiumName.trim()
                    name == trimmedName ||
                        (tvgId.isNotEmpty() && name == tvgId) ||
                        (radioName.isNotEmpty() && normalizePremiumName(name) == normalizedRadioName)
                }
                callback(isPremium)
            }
        }
    }

}
