/*
 * Gates a TV device behind a remote access check before opening MainActivityTV. On creation the
 * screen shows a neutral greeting, derives a device code, starts a realtime listener on the
 * premium_config/system document and posts a first forced access check. Every check runs through
 * handleActivationCheck, which tags the request with a timestamp token and a 10-second timeout, so
 * only the newest answer or its timeout may change the screen. An allowed result opens the main
 * screen, or shows a full-screen notice whose close button exits the app when the TV notification
 * flag is on. Blocked and not-premium results each get their own screen state.
 */
package com.tv365.xvt.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.util.Locale

/**
 * Activity that owns the access check, the config listener and the notice dialog. All their
 * callbacks run on the main thread and share the fields below.
 */
class PremiumActivityTV : AppCompatActivity() {

    /**
     * Holds the access and premium-config caches. The snapshot listener fills them, and the access
     * checks and the notice decision read them.
     */
    private val firestoreManagerTV = FirestoreManagerTV()
    /**
     * Kept so onDestroy can dismiss a notice that is still open.
     */
    private var notificationDialog: Dialog? = null
    /**
     * Registration of the realtime config listener. It is removed before a new one is added and
     * again in onDestroy, so it never outlives the activity.
     */
    private var premiumConfigListener: ListenerRegistration? = null
    /**
     * True while the notice dialog is up. It blocks a second dialog and makes the back handler
     * ignore presses.
     */
    private var maintenanceNotificationShowing = false
    /**
     * Set only after the first access result reaches a started activity. Until then, config
     * snapshots refresh the cache but do not trigger a recheck.
     */
    private var initialAccessCheckComplete = false

    // Chống kẹt "ĐANG KIỂM TRA..." do mạng chập chờn:
    // mỗi lần kiểm tra sẽ tạo một token riêng. Nếu request Firestore trả về sau khi người dùng
    // đã bấm lại/đã timeout thì callback cũ bị bỏ qua, tránh làm sai trạng thái màn hình.
    private var currentRequestId = 0L
    /**
     * Bound to the main looper, so the timeout runnable touches views on the UI thread.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * The single pending timeout. It is cancelled whenever a newer check starts or a result
     * arrives.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Set when a result or timeout of the current check finds the activity stopped. onResume then
     * checks again, so the screen does not keep the state it had when the user left.
     */
    private var recheckOnResume = false

    /**
     * Last premiumAllowed value from an allowed result. It is the default for
     * showTVNotificationThenOpen and openMainTV.
     */
    private var currentTVPremiumAllowed = false

    private lateinit var imgLogo: ImageView
    private lateinit var imgQr: ImageView
    private lateinit var txtDeviceCode: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtContact: TextView
    private lateinit var btnActivated: Button
    private lateinit var btnExit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the layout is set. Back presses are handled by this callback from the
        // start.
        setupBackButtonHandler()

        setContentView(R.layout.activity_premium_tv)

        imgLogo = findViewById(R.id.imgLogo)
        imgQr = findViewById(R.id.imgQr)
        txtDeviceCode = findViewById(R.id.txtDeviceCode)
        txtStatus = findViewById(R.id.txtStatus)
        txtContact = findViewById(R.id.txtContact)
        btnActivated = findViewById(R.id.btnActivated)
        btnExit = findViewById(R.id.btnExit)

        // Computed once. The same code is shown to the user and passed to every check, the
        // listener and the main screen.
        val deviceCode = getRealDeviceId()
        txtDeviceCode.text = deviceCode

        Glide.with(this)
            .load(R.drawable.logo)
            .into(imgLogo)

        // QR lấy từ ConfigManager, lỗi thì tải ảnh QR dự phòng.
        Glide.with(this)
            .load(ConfigManager.getQrUrl())
            .placeholder(R.drawable.logo)
            .error(
                Glide.with(this)
                    .load("https://cdn.example/qr/QR_ADMIN.jpg")
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
            )
            .into(imgQr)

        // Hides the buttons, QR and device code, so nothing can be pressed until the first result
        // decides which state to show.
        showStartupState()

        btnActivated.setOnClickListener {
            handleActivationCheck(deviceCode)
        }

        btnExit.setOnClickListener {
            exitApplication()
        }

        // Started before the first check is posted. A snapshot that arrives before that check
        // completes only updates the cache, because initialAccessCheckComplete is still false.
        startPremiumConfigRealtimeListener(deviceCode)

        // Tự kiểm tra quyền truy cập khi vào màn hình, không hiện trạng thái "ĐANG KIỂM TRA...".
        btnActivated.post {
            // Posted rather than called directly, so it runs after onCreate returns. It forces a
            // cache refresh, but the greeting stays on screen instead of the checking text.
            handleActivationCheck(deviceCode, forceRefresh = true, showChecking = false)
        }
    }

    /**
     * Builds the device code from ANDROID_ID, using an empty string when the setting is null, the
     * same way SplashActivityTV builds the DEVICE_ID it passes. The trimmed id is uppercased with Locale.ROOT, so the code does not change with the device
     * language, and then prefixed with "TV365-TV-".
     */
    private fun getRealDeviceId(): String {
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        val shortHash = androidId.trim()
            .uppercase(Locale.ROOT)

        return "TV365-TV-$shortHash"
    }

    private fun checkTVNotificationAndAccess(deviceId: String) {
        handleActivationCheck(deviceId, forceRefresh = false, showChecking = false)
    }

    /**
     * Single entry point for all access checks: the button, the first check on entry and the
     * listener's rechecks. forceRefresh drops the cached access result first. showChecking decides
     * whether the button is disabled and "checking" text shown. The network-failure branch updates
     * the screen whatever showChecking is.
     */
    private fun handleActivationCheck(
        deviceId: String,
        forceRefresh: Boolean = true,
        showChecking: Boolean = true
    ) {
        if (forceRefresh) {
            firestoreManagerTV.invalidateTVAccessCache(deviceId)
        }

        // Checked before any token or timeout is created. With no network, no request is made and
        // a pending earlier request keeps its own token.
        if (!isNetworkAvailable()) {
            txtStatus.text = "KHÔNG CÓ KẾT NỐI MẠNG"
            txtStatus.setTextColor(Color.rgb(255, 193, 7))
            txtContact.text = "Vui lòng kiểm tra kết nối Internet rồi thử lại."
            resetButtonState("KIỂM TRA LẠI")
            Toast.makeText(this, "Vui lòng kiểm tra kết nối mạng.", Toast.LENGTH_SHORT).show()
            return
        }

        if (showChecking) {
            btnActivated.isEnabled = false
            btnActivated.isClickable = false
            btnActivated.text = "ĐANG KIỂM TRA..."
            txtStatus.visibility = View.VISIBLE
            txtStatus.text = "ĐANG KIỂM TRA..."
            txtStatus.setTextColor(Color.WHITE)
            txtContact.visibility = View.VISIBLE
            txtContact.text = "Vui lòng chờ trong giây lát..."
        }

        // The current time serves as the request token. A later check overwrites currentRequestId,
        // and any earlier callback or timeout then sees a mismatch and does nothing. Zero means no
        // request is pending.
        val requestId = System.currentTimeMillis()
        currentRequestId = requestId

        // Only one timeout may be pending, so the previous one is cancelled before the new one is
        // created.
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = Runnable {
            // Exits without touching views if a newer check has taken over, or leaves the check
            // to onResume if the activity is below STARTED.
            if (currentRequestId != requestId) return@Runnable
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                recheckOnResume = true
                return@Runnable
            }

            timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
            timeoutRunnable = null
            // Clearing the token makes a late Firestore answer for this request return at its
            // first check, so the error state stays.
            currentRequestId = 0L

            txtStatus.text = "LỖI KẾT NỐI"
            txtStatus.setTextColor(Color.rgb(255, 193, 7))
            txtContact.text = "Không thể kết nối Firebase.\n\nVui lòng kiểm tra mạng và thử lại."
            resetButtonState("KIỂM TRA LẠI")
            Toast.makeText(this, "Firebase không phản hồi. Vui lòng thử lại.", Toast.LENGTH_LONG).show()
        }
        // Fires 10,000 ms after the check starts unless a result arrives first.
        timeoutHandler.postDelayed(timeoutRunnable!!, 10_000)

        firestoreManagerTV.checkAccessTV(deviceId, forceRefresh = forceRefresh) { result ->
            // Nếu user đã bấm lại hoặc request cũ bị timeout thì bỏ qua callback chậm này.
            if (currentRequestId != requestId) return@checkAccessTV

            // Token and timeout are cleared before the lifecycle check. A result that arrives
            // while the activity is stopped still cancels the timeout, and onResume checks again.
            currentRequestId = 0L
            timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
            timeoutRunnable = null

            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                recheckOnResume = true
                return@checkAccessTV
            }

            initialAccessCheckComplete = true

            // Order matters. A result with both blocked and allowed set shows the blocked state.
            when {
                result.blocked -> showBlockedState()

                result.allowed -> {
                    currentTVPremiumAllowed = result.premiumAllowed
                    showTVNotificationThenOpen(deviceId, result.premiumAllowed)
                }

                else -> showPremiumRequiredState()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Reads a loosely typed admin flag. Booleans pass through, and a number is true when its Int
     * value is non-zero, e.g. 2 gives true while 0.7 truncates to 0 and gives false. Strings are
     * tested against "ON", "TRUE" and "1", and any other type, including null, gives false.
     */
    private fun readTVAdminBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().equals("ON", true) ||
                    value.trim().equals("TRUE", true) ||
                    value.trim() == "1"
            else -> false
        }
    }

    /**
     * Back presses are swallowed while the notice is showing, so it can only be left through its
     * close button.
     */
    private fun setupBackButtonHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (maintenanceNotificationShowing) return
                // The callback disables itself before passing the press on, so it does not take
                // part in later back handling.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /**
     * Each snapshot of premium_config/system refreshes the config cache. After the first result,
     * it also reruns the access check quietly, so admin changes apply while the screen is open.
     */
    private fun startPremiumConfigRealtimeListener(deviceId: String) {
        premiumConfigListener?.remove()

        premiumConfigListener = FirebaseFirestore.getInstance()
            .collection("premium_config")
            .document("system")
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                if (snapshot == null) return@addSnapshotListener
                if (isFinishing || isDestroyed) return@addSnapshotListener

                // Cập nhật cache cấu hình, sau lần kiểm tra đầu thì kiểm tra lại quyền truy cập.
                firestoreManagerTV.updatePremiumConfigCacheFromSnapshot(snapshot)

                if (initialAccessCheckComplete) {
                    // No forced refresh here. The check relies on the cache that was just updated
                    // from the snapshot.
                    handleActivationCheck(deviceId, forceRefresh = false, showChecking = false)
                }
            }
    }

    /**
     * Decides between opening the main screen and showing the notice. It uses the cached config
     * when there is one, and otherwise fetches the system document once.
     */
    private fun showTVNotificationThenOpen(deviceId: String, premiumAllowed: Boolean = currentTVPremiumAllowed) {
        if (isFinishing || isDestroyed) return

        val cachedConfig = firestoreManagerTV.getCachedPremiumConfigTV()

        if (cachedConfig != null) {
            if (!cachedConfig.notificationTV) {
                openMainTV(deviceId, premiumAllowed)
            } else {
                showTVMaintenanceDialog(
                    deviceId = deviceId,
                    premiumAllowed = premiumAllowed,
                    title = cachedConfig.notificationTVTitle,
                    message = cachedConfig.notificationTVMessage
                )
            }
            // With a cached config, the Firestore read below is skipped.
            return
        }

        FirebaseFirestore.getInstance()
            .collection("premium_config")
            .document("system")
            .get()
            .addOnSuccessListener { doc ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener

                // The flag may be stored as a boolean, a number or text. A number counts when its
                // Int value is non-zero. Text is matched case-insensitively to ON or TRUE, or
                // exactly to "1". A missing field gives null text, which matches nothing, so the
                // main screen opens.
                val notificationValue = doc.get("notificationTV")

                val enabled = when (notificationValue) {
                    is Boolean -> notificationValue
                    is Number -> notificationValue.toInt() != 0
                    else -> {
                        val text = notificationValue?.toString()?.trim()
                        text.equals("ON", ignoreCase = true) ||
                                text.equals("TRUE", ignoreCase = true) ||
                                text == "1"
                    }
                }

                if (!enabled) {
                    openMainTV(deviceId, premiumAllowed)
                } else {
                    // Built-in title and message are used when the field is missing, not a string,
                    // or blank.
                    val title = doc.getString("notificationTVTitle")
                        ?.takeIf { !it.isBlank() }
                        ?: "📺 TV365 TIVI 📺 - 🔔 THÔNG BÁO 🔔"

                    val message = doc.getString("notificationTVMessage")
                        ?.takeIf { !it.isBlank() }
                        ?: "🔧 Hệ Thống Tivi Đang Bảo Trì Nâng Cấp 🔧\n\n⏳ Bạn Vui Lòng Quay Lại Sau ⏳"

                    showTVMaintenanceDialog(
                        deviceId = deviceId,
                        premiumAllowed = premiumAllowed,
                        title = title,
                        message = message
                    )
                }
            }
            .addOnFailureListener {
                if (isFinishing || isDestroyed) return@addOnFailureListener
                // A failed read does not block the user. The main screen opens as if the notice
                // were off.
                openMainTV(deviceId, premiumAllowed)
            }
    }

    /**
     * Neutral state shown while the first check is pending. Only the logo and the greeting are
     * visible.
     */
    private fun showStartupState() {
        txtDeviceCode.visibility = View.GONE
        imgLogo.visibility = View.VISIBLE

        imgQr.visibility = View.GONE
        // The card that wraps the QR image is hidden and shown together with it in every state.
        findViewById<View>(R.id.cardQr).visibility = View.GONE

        txtContact.visibility = View.GONE

        btnActivated.visibility = View.GONE
        btnExit.visibility = View.GONE

        txtStatus.visibility = View.VISIBLE
        txtStatus.text = "Chúc Mọi Người Xem Tivi Vui Vẻ"
        txtStatus.setTextColor(Color.WHITE)
        txtStatus.textSize = 24f
        txtStatus.gravity = Gravity.CENTER
    }

    /**
     * Not-premium state. It restores everything the startup or checking state hid or disabled.
     */
    private fun showPremiumRequiredState() {
        txtDeviceCode.visibility = View.VISIBLE
        findViewById<View>(R.id.cardQr).visibility = View.VISIBLE
        imgQr.visibility = View.VISIBLE

        txtStatus.visibility = View.VISIBLE
        txtContact.visibility = View.VISIBLE

        btnExit.visibility = View.VISIBLE

        txtStatus.text = "CHƯA KÍCH HOẠT PREMIUM"
        txtStatus.setTextColor(Color.rgb(255, 193, 7))
        txtContact.text =
            "Thiết bị của bạn chưa được kích hoạt Premium.\n\n" +
                    "Vui lòng liên hệ Admin để kích hoạt.\n\n" +
                    "Quét mã QR bên dưới để được hỗ trợ."

        // Giữ nút chính khi chưa Premium để người dùng bấm lại kiểm tra sau khi đã Premium.
        btnActivated.visibility = View.VISIBLE
        btnActivated.isEnabled = true
        btnActivated.isClickable = true
        btnActivated.text = "KIỂM TRA PREMIUM"

        btnExit.visibility = View.VISIBLE

        // Focus vào nút chính, không focus vào txtDeviceCode.
        btnActivated.requestFocus()
    }

    /**
     * Blocked state. The device code and QR stay visible for support, and only Exit stays
     * actionable.
     */
    private fun showBlockedState() {
        txtDeviceCode.visibility = View.VISIBLE
        findViewById<View>(R.id.cardQr).visibility = View.VISIBLE
        imgQr.visibility = View.VISIBLE

        txtStatus.visibility = View.VISIBLE
        txtContact.visibility = View.VISIBLE

        btnExit.visibility = View.VISIBLE

        txtStatus.text = "THIẾT BỊ ĐÃ BỊ KHÓA"
        txtStatus.setTextColor(Color.rgb(255, 77, 77))
        txtContact.text =
            "Thiết bị đã bị khóa do sử dụng gian lận.\n\n" +
                    "Vui lòng liên hệ Admin để được hỗ trợ."

        // Bị khóa thì vô hiệu hóa và ẩn nút chính, focus vào nút Thoát app.
        btnActivated.isEnabled = false
        btnActivated.isClickable = false
        btnActivated.visibility = View.GONE

        btnExit.visibility = View.VISIBLE
        btnExit.requestFocus()
    }

    /**
     * Used by the no-network and timeout paths. It makes the button visible, since the startup
     * state hid it, and re-enables it after a checking state disabled it.
     */
    private fun resetButtonState(text: String) {
        btnActivated.visibility = View.VISIBLE
        btnActivated.isEnabled = true
        btnActivated.isClickable = true
        btnActivated.text = text
        btnActivated.requestFocus()
    }

    /**
     * Passes the check outcome and device code to MainActivityTV, then finishes, so back from the
     * main screen does not return here.
     */
    private fun openMainTV(deviceId: String, premiumAllowed: Boolean = currentTVPremiumAllowed) {
        val intent = Intent(this, MainActivityTV::class.java).apply {
            putExtra("IS_PREMIUM_CHECKED", true)
            putExtra("TV_ACCESS_ALLOWED", true)
            putExtra("TV_PREMIUM_ALLOWED", premiumAllowed)
            putExtra("DEVICE_ID", deviceId)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Builds the full-screen notice in code. Its only exit is the close button, which quits the
     * app rather than opening the main screen.
     */
    private fun showTVMaintenanceDialog(
        deviceId: String,
        premiumAllowed: Boolean,
        title: String,
        message: String
    ) {
        if (isFinishing || isDestroyed) return
        // Snapshot rechecks can call this repeatedly. The flag keeps a single dialog on screen.
        if (maintenanceNotificationShowing) return
        maintenanceNotificationShowing = true

        val density = resources.displayMetrics.density

        // Converts dp to pixels by truncation, e.g. with density 2.0, dp(30) is 60 px.
        fun dp(value: Int): Int = (value * density).toInt()

        val dialogRoot = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
        }

        val dialogCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(30), dp(26), dp(30), dp(24))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(22).toFloat()
                setColor(Color.rgb(25, 25, 25))
                setStroke(dp(3), Color.rgb(0, 200, 255))
            }
        }

        val txtTitle = TextView(this).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 23f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), dp(12))
        }

        val txtMessage = TextView(this).apply {
            text = message
            setTextColor(Color.rgb(235, 240, 245))
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(8), dp(8), dp(24))
        }

        val btnClose = TextView(this).apply {
            text = "ĐÓNG"
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER

            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true

            background = createCloseButtonBackground(isFocused = true)
        }

        dialogCard.addView(
            txtTitle,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        dialogCard.addView(
            txtMessage,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        dialogCard.addView(
            btnClose,
            LinearLayout.LayoutParams(
                dp(180),
                dp(58)
            )
        )

        // The card takes 72% of the screen width, with a floor of 620 dp. At 1920 px and density
        // 2.0, 1382 px beats 1240 px and is used. At 1280 px the floor of 1240 px applies.
        val cardWidth = (resources.displayMetrics.widthPixels * 0.72f).toInt()

        dialogRoot.addView(
            dialogCard,
            FrameLayout.LayoutParams(
                if (cardWidth < dp(620)) dp(620) else cardWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )

        val dialog = Dialog(this)
        notificationDialog = dialog
        dialog.apply {
            setContentView(dialogRoot)
            // Not cancelable and not dismissed by outside touches, so it only closes through
            // btnClose.
            setCancelable(false)
            setCanceledOnTouchOutside(false)

            setOnShowListener {
                // Makes the dialog window opaque black, undimmed and full screen. The same setup
                // runs again after show().
                window?.apply {
                    setBackgroundDrawableResource(android.R.color.black)
                    setDimAmount(0f)
                    setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                // Focus goes to the close button so D-pad users can act on it at once.
                btnClose.requestFocus()
            }
        }

        // Idempotent through the showing flag. Clears the dialog state, dismisses it if still
        // shown, then exits the whole app.
        fun closeNotificationAndExit() {
            if (!maintenanceNotificationShowing) return
            maintenanceNotificationShowing = false
            notificationDialog = null

            if (dialog.isShowing) {
                dialog.dismiss()
            }

            exitApplication()
        }

        btnClose.setOnClickListener {
            closeNotificationAndExit()
        }

        btnClose.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    btnClose.performClick()
                    true
                }
                else -> false
            }
        }

        dialog.show()

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.black)
            setDimAmount(0f)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        btnClose.requestFocus()
    }

    /**
     * Sizes here are raw pixels, not dp, unlike the dialog card.
     */
    private fun createCloseButtonBackground(isFocused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 18f

            if (isFocused) {
                // Đang focus: nền cam, viền trắng.
                setColor(Color.rgb(255, 145, 0))
                setStroke(4, Color.WHITE)
            } else {
                setColor(Color.rgb(30, 30, 30))
                setStroke(3, Color.rgb(0, 200, 255))
            }
        }
    }

    /**
     * Finishes every activity in the task and removes the task. If that throws, it falls back to
     * finishing only this activity.
     */
    private fun exitApplication() {
        try {
            finishAffinity()
            finishAndRemoveTask()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (recheckOnResume) {
            recheckOnResume = false
            handleActivationCheck(getRealDeviceId(), forceRefresh = true, showChecking = false)
        }
    }

    /**
     * Cancels the timeout and zeroes the token, so a late Firestore callback returns at its token
     * check without touching destroyed views.
     */
    override fun onDestroy() {
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null
        currentRequestId = 0L

        // Stops snapshot callbacks, which would otherwise keep arriving after the activity is
        // gone.
        premiumConfigListener?.remove()
        premiumConfigListener = null

        // Dismisses an open notice and resets its flag.
        notificationDialog?.dismiss()
        notificationDialog = null
        maintenanceNotificationShowing = false

        super.onDestroy()
    }
}
