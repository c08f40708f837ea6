/*
 * Runs startup, the terms prompt, exit confirmation, the volume overlay, a cached M3U refresh,
 * Firestore listeners and the return from playback to the WebView channel list. Firestore's
 * premium_config/system document is kept in premiumConfigDataCache, which both the one-shot
 * startup read and the realtime listener fill, so whichever arrives first spares the other a
 * network wait. The terms flow stores the acceptance time in SharedPreferences and copies it into
 * the WebView's localStorage so the native and web prompts agree. switchToChannelList undoes
 * player state in a fixed order and hands focus back to the WebView.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.tv365.xvt.app.databinding.ActivityMainBinding
import com.tv365.xvt.app.player.TV365Player
import unnamed.AppDialog
import unnamed.BaseActivity
import unnamed.DialogBuilder
import unnamed.RadioEntry

class MainActivity : BaseActivity() {

    /**
     * Both runnables hide their overlay; switchToChannelList removes any pending copy from the
     * overlay view before hiding it, so a queued hide cannot fire after the return to the list.
     */
    private val hideBrightnessRunnable = Runnable { binding.brightnessOverlay.visibility = View.GONE }
    private val hideVolumeRunnable = Runnable { binding.volumeOverlay.visibility = View.GONE }
    lateinit var binding: ActivityMainBinding
    var tv365Player: TV365Player? = null
    /**
     * SharedPreferences file and key that hold the acceptance time as epoch milliseconds; a
     * missing key reads back as 0, meaning never accepted.
     */
    private val termsPrefsName = "tv365_terms_cache"
    private val termsAcceptedKey = "tv365_terms_accepted_at"

    // RAM cache cho premium_config/system
    private var premiumConfigDataCache: Map<String, Any?>? = null
    // RAM cache cho premium_channels — mobile premium tự cập nhật nhờ realtime listener.
    private var mobilePremiumRealtimeDocs: List<com.google.firebase.firestore.DocumentSnapshot>? = null
    /**
     * Cleared by the premium_channels listener once a server snapshot has been handled.
     */
    private var mobilePremiumChannelsLoading = false
    /**
     * Reset in switchToChannelList together with RESIZE_MODE_FIT, so the zoom flag and the
     * player's resize mode stay in step.
     */
    private var phoneVideoZoomed = false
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
        val dp = resources.displayMetrics.density
        // This local dp shadows the class-level dp with the same formula, value × density
        // truncated.
        fun dp(value: Int) = (value * dp).toInt()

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
        lateinit var dialog: AppDialog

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
            val d = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(13).toFloat()
                setColor(android.graphics.Color.rgb(42, 61, 86))
            }
            background = d
            setOnClickListener { dialog.dismiss() }
        }

        val btnYes = android.widget.TextView(this).apply {
            text = "CÓ - Hẹn Gặp Lại"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 15f
            setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD))
            gravity = android.view.Gravity.CENTER
            val d = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(13).toFloat()
                setColor(android.graphics.Color.rgb(45, 118, 205))
            }
            background = d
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

        val builder = DialogBuilder(this).setView(root)
        // Cancelable, so back or a touch outside closes it like "no".
        builder.params.cancelable = true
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

        val builder = DialogBuilder(this).setView(container)
        // Not cancelable: back and outside taps do nothing, so the accept button is the only way
        // to close it.
        builder.params.cancelable = false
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
        val prefs = getSharedPreferences("tv365_m3u_cache", Context.MODE_PRIVATE)
        val servers = ArrayList<RadioEntry>()
        val githubEnabled = prefs.getBoolean("last_github_on", true)
        val codebergEnabled = prefs.getBoolean("last_codeberg_on", false)
        val githubUrl = prefs.getString("last_github_url", "")?.trim().orEmpty()
        val codebergUrl = prefs.getString("last_codeberg_url", "")?.trim().orEmpty()

        if (githubEnabled && githubUrl.isNotEmpty()) {
            servers.add(RadioEntry("GitHub", githubUrl))
        }
        if (codebergEnabled && codebergUrl.isNotEmpty()) {
            servers.add(RadioEntry("Codeberg", codebergUrl))
        }

        if (servers.isEmpty()) return
        loadM3UFromServerList(servers, 0, false)
    }

    /**
     * Realtime listener cho premium_channels: mỗi snapshot mới từ server được đẩy sang web.
     */
    private var mobilePremiumChannelsListener: com.google.firebase.firestore.ListenerRegistration? = null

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

    private var premiumConfigListener: com.google.firebase.firestore.ListenerRegistration? = null
    private var premiumConfigListenerStarted = false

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

}
