/*
 * Lets the user into MainActivity only after a remote access check for this device succeeds. On
 * creation it checks the app signature, shows a device code and a QR image, then runs
 * checkMobileAccess by itself. The button runs the check again through checkActivatedLicense. Each
 * check posts a 10-second timeout on the main-thread handler and queries FirestoreManager with the
 * code read back from txtDeviceCode. The answer opens MainActivity, shows the not-activated text,
 * or locks the screen through showBlockedScreen. An answer that arrives while the activity is
 * below STARTED is not applied; the whole check is queued and run again in onResume.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.system.exitProcess
import androidx.appcompat.app.AppCompatActivity

class PremiumActivity : AppCompatActivity() {

    private lateinit var imgLogo: ImageView
    private lateinit var imgQr: ImageView
    private lateinit var txtStatus: TextView
    private lateinit var txtDeviceCode: TextView
    private lateinit var txtContact: TextView
    private lateinit var btnActivated: Button
    private lateinit var btnExit: Button

    /**
     * Set only while checkMobileAccess has a request in flight, so a second automatic check cannot
     * overlap it. Its callback, its timeout or onDestroy clears it. checkActivatedLicense neither
     * reads nor sets it.
     */
    private var checkingAccess = false
    /**
     * Once showBlockedScreen sets this, it is never cleared, and both checks return at once. A
     * blocked device therefore stays on this screen for the life of this instance.
     */
    private var deviceBlocked = false

    private val firestoreManager = FirestoreManager()
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Both checks share this field. Starting either check cancels whichever timeout is pending,
     * and each answer cancels and clears it.
     */
    private var timeoutRunnable: Runnable? = null
    // The check whose answer found the activity stopped; onResume runs it again.
    private var stepWaitingForResume: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the layout is set, so an invalid signature ends the whole process before
        // anything is shown.
        if (!SignatureChecker.isValid(this)) {
            finishAffinity()
            exitProcess(0)
        }

        setContentView(R.layout.activity_premium)

        // initViews must come first because the later steps use the lateinit views.
        // checkMobileAccess reads the code that initData put in txtDeviceCode.
        initViews()
        initData()
        initEvents()

        checkMobileAccess()
    }

    private fun initViews() {
        imgLogo = findViewById(R.id.imgLogo)
        imgQr = findViewById(R.id.imgQr)
        txtStatus = findViewById(R.id.txtStatus)
        txtDeviceCode = findViewById(R.id.txtDeviceCode)
        txtContact = findViewById(R.id.txtContact)
        btnActivated = findViewById(R.id.btnActivated)
        btnExit = findViewById(R.id.btnExit)
    }

    private fun initData() {
        val intentDevice = intent.getStringExtra("DEVICE_ID")
        // A DEVICE_ID passed by the caller takes precedence over the locally derived code.
        val deviceCode = intentDevice ?: getFormattedDeviceId(this)

        txtStatus.text = "Đang kiểm tra Premium..."
        // Both access checks read this text back as their query key, so whatever is shown here is
        // what gets looked up.
        txtDeviceCode.text = deviceCode
        txtContact.text = "Vui lòng liên hệ quản trị để kích hoạt Premium.\n\nQuét mã QR bên dưới để được hỗ trợ."

        Glide.with(this)
            .load(ConfigManager.getQrUrl())
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    txtContact.text = "Không tải được QR!\nVui lòng liên hệ quản trị để được hỗ trợ."

                    Toast.makeText(
                        this@PremiumActivity,
                        "Lỗi tải ảnh QR",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Returning false in both callbacks lets Glide carry on with its usual
                    // handling of imgQr. The listener only adds the message and the toast.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(imgQr)
    }

    private fun getFormattedDeviceId(context: Context): String {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // Example: an ANDROID_ID of a1b2c3d4e5f6 keeps d4e5f6, becomes D4E5F6, and the code ends
        // in -DT-D4E5F6. A null id uses a fixed six-character fallback, and an id shorter than six
        // characters is kept whole.
        val shortId = (androidId ?: "123456")
            .takeLast(6)
            .uppercase()

        return "TV365-DT-$shortId"
    }

    private fun initEvents() {
        // Ends the task and the process, not just this screen.
        btnExit.setOnClickListener {
            finishAffinity()
            exitProcess(0)
        }

        btnActivated.setOnClickListener {
            checkActivatedLicense()
        }
    }

    /**
     * Khi người dùng bấm nút btnActivated.
     *
     * Code tự gọi checkAccess một lần.
     * Nếu Firebase có allowed = true thì mở app.
     */
    private fun checkActivatedLicense() {
        if (deviceBlocked) return

        if (!isNetworkAvailable()) {
            txtStatus.text = "Không có kết nối Internet!"

            Toast.makeText(
                this,
                "Vui lòng kiểm tra lại WiFi/4G",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // Unlike checkMobileAccess, there is no in-flight flag here. The disabled button is what
        // stops repeat taps until the answer or the timeout enables it again.
        val deviceCode = txtDeviceCode.text.toString()

        txtStatus.text = "Đang kiểm tra Premium..."
        btnActivated.isEnabled = false
        btnActivated.text = "ĐANG KIỂM TRA..."

        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
        }

        // Fires 10 s after posting unless the answer removes it first. It only restores the button
        // and reports the failure, and it skips UI work when the activity is finishing or
        // destroyed.
        timeoutRunnable = Runnable {
            if (isFinishing || isDestroyed) return@Runnable

            btnActivated.isEnabled = true
            btnActivated.text = "KIỂM TRA PREMIUM"

            txtStatus.text = "Lỗi kết nối máy chủ!"

            Toast.makeText(
                this,
                "Firebase không phản hồi. Vui lòng thử lại.",
                Toast.LENGTH_LONG
            ).show()
        }

        timeoutHandler.postDelayed(timeoutRunnable!!, 10_000L)

        firestoreManager.checkAccess(deviceCode, false) { result: AccessResult ->
            timeoutRunnable?.let {
                timeoutHandler.removeCallbacks(it)
            }

            timeoutRunnable = null

            runOnUiThread {
                // If the activity is stopped, this answer is dropped and the whole check is queued
                // for onResume. That sends a fresh request rather than applying the stale result.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    stepWaitingForResume = { checkActivatedLicense() }
                    return@runOnUiThread
                }

                // Blocked is tested before allowed, so a result with both flags set locks the
                // device.
                if (result.blocked) {
                    showBlockedScreen()
                    return@runOnUiThread
                }

                if (result.allowed) {
                    btnActivated.isEnabled = true
                    btnActivated.text = "ĐÃ KÍCH HOẠT"

                    Toast.makeText(
                        this,
                        "Premium đã được kích hoạt / thiết bị được phép sử dụng.",
                        Toast.LENGTH_SHORT
                    ).show()

                    openMobileApp()
                } else {
                    btnActivated.isEnabled = true
                    btnActivated.text = "KIỂM TRA PREMIUM"

                    txtStatus.text = "Thiết bị chưa được kích hoạt Premium."

                    txtContact.text =
                        "Vui lòng liên hệ Admin để được hỗ trợ.\n\nQuét mã QR bên dưới để được hỗ trợ."
                }
            }
        }
    }

    /**
     * Tự kiểm tra quyền sử dụng khi mở màn PremiumActivity.
     *
     * Không có retry.
     * Không có vòng lặp.
     */
    private fun checkMobileAccess() {
        if (checkingAccess) return
        if (deviceBlocked) return

        if (!isNetworkAvailable()) {
            txtStatus.text = "Không có kết nối Internet!"

            btnActivated.isEnabled = true
            btnActivated.text = "KIỂM TRA LẠI"

            Toast.makeText(
                this,
                "Vui lòng kết nối WiFi/4G để kiểm tra Premium.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        checkingAccess = true

        val deviceCode = txtDeviceCode.text.toString()

        txtStatus.text = "Đang kiểm tra quyền sử dụng..."
        btnActivated.isEnabled = false
        btnActivated.text = "ĐANG KIỂM TRA..."

        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
        }

        timeoutRunnable = Runnable {
            // Released before the finishing test, so the flag is cleared even when the activity is
            // going away.
            checkingAccess = false

            if (isFinishing || isDestroyed) return@Runnable

            btnActivated.isEnabled = true
            btnActivated.text = "KIỂM TRA LẠI"

            txtStatus.text = "Không thể kết nối máy chủ."

            Toast.makeText(
                this,
                "Firebase không phản hồi. Vui lòng thử lại.",
                Toast.LENGTH_LONG
            ).show()
        }

        timeoutHandler.postDelayed(timeoutRunnable!!, 10_000L)

        firestoreManager.checkAccess(deviceCode, false) { result: AccessResult ->
            timeoutRunnable?.let {
                timeoutHandler.removeCallbacks(it)
            }

            timeoutRunnable = null
            // Released before switching threads, so a rerun queued for onResume is not turned away
            // by the flag.
            checkingAccess = false

            runOnUiThread {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    stepWaitingForResume = { checkMobileAccess() }
                    return@runOnUiThread
                }

                if (result.blocked) {
                    showBlockedScreen()
                    return@runOnUiThread
                }

                if (result.allowed) {
                    // The button stays disabled because this activity finishes right after
                    // launching MainActivity.
                    btnActivated.text = "ĐÃ KÍCH HOẠT"
                    openMobileApp()
                } else {
                    btnActivated.isEnabled = true
                    btnActivated.text = "KIỂM TRA PREMIUM"

                    txtStatus.text = "Thiết bị chưa được kích hoạt Premium."

                    txtContact.text = """
Thiết bị của bạn đã hết thời gian dùng thử.

Vui lòng liên hệ quản trị để kích hoạt Premium.

Quét mã QR bên dưới để được hỗ trợ.
""".trimIndent()
                }
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        val hasTransport =
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        val hasInternet =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        val isValidated =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // All three conditions must hold: the active network uses Wi-Fi, cellular or Ethernet, it
        // has internet capability, and the system has validated it. A connected network that is
        // not yet validated, such as one behind a sign-in portal, returns false, and so does
        // having no active network.
        return hasTransport && hasInternet && isValidated
    }

    private fun openMobileApp() {
        // The signature is checked again before handing over to MainActivity. finish() then
        // removes this screen from the back stack.
        if (!SignatureChecker.isValid(this)) {
            finishAffinity()
            exitProcess(0)
        }

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun showBlockedScreen() {
        // Permanent for this instance. Both checks return early once this is set, and the hidden
        // button stops the user from starting a new check.
        deviceBlocked = true

        btnActivated.isEnabled = false
        btnActivated.visibility = View.GONE

        txtStatus.text = "🔒 THIẾT BỊ ĐÃ BỊ KHÓA"

        txtContact.text = """
Thiết bị đã bị khóa do sử dụng gian lận.

Vui lòng liên hệ Admin để được hỗ trợ.

Quét mã QR bên dưới để liên hệ Admin.
""".trimIndent()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before the call because the rerun may queue itself again if the activity drops
        // below STARTED before its answer arrives.
        stepWaitingForResume?.let { stepWaitingForResume = null; it() }
    }

    override fun onDestroy() {
        // Removing the pending timeout keeps it from firing on a destroyed activity. A late
        // Firestore answer still arrives, but it only queues a rerun, which never runs.
        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
        }

        timeoutRunnable = null
        checkingAccess = false

        super.onDestroy()
    }
}
