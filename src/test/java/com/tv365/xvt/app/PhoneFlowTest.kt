/*
 * Drives the phone's splash and premium screens against a loopback HTTP server, the test Firestore
 * and shadowed connectivity. Before each test, start prepares Firebase, empties FileProvider's
 * cache and installs ExitGuard. It also fixes ANDROID_ID, marks the device online, starts the
 * server and routes https requests to it through SplashTVTest's handler. Tests then set status and
 * answer, write Firestore documents with doc, and get past the gate with behindTheGate. They call
 * private steps by name through call, pump the looper with idle or waitFor, and read dialogs,
 * toasts and started activities. stop undoes the process-wide settings.
 */
package com.tv365.xvt.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.URL
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The phone's SplashActivity and PremiumActivity. Their signature gate refuses this unsigned build
 * and calls exitProcess(0); a security manager turns that exit into a SecurityException, so each
 * test sees the refusal and then goes on behind the gate with the code that follows it.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Every path except apk gets this status and body; both are volatile because server threads
     * read them while a test changes them between cases.
     */
    @Volatile private var status = 200
    @Volatile private var answer = ByteArray(0)
    /**
     * This path always gets a short text body rather than an APK, so a download of it can never be
     * installed.
     */
    private val apk = "/app.apk"

    @Before fun start() {
        TestFirebase.start()
        clearFileProviderCache()
        // Process-wide; stop sets it back to null.
        System.setSecurityManager(ExitGuard())
        // A fixed ANDROID_ID keeps the device code read through code the same in every test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        online(true)
        server.createContext("/") { ex ->
            hits.add(ex.requestURI.path)
            val body = if (ex.requestURI.path == apk) "not an apk".toByteArray() else answer
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // The handler forwards every https URL to this host and port, so the app's update and QR
        // URLs reach this server under their own paths.
        System.setProperty(SplashTVTest.PROPERTY, "127.0.0.1:${server.address.port}")
        SplashTVTest.installHandler()
    }

    @After fun stop() {
        // Glide keeps a process-wide instance; tearing it down keeps one test's image loads out of
        // the next.
        Glide.tearDown()
        System.setSecurityManager(null)
        System.clearProperty(SplashTVTest.PROPERTY)
        server.stop(0)
    }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // With on false the capabilities are empty, so the app sees a network that has no
        // internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private val code get() = DeviceManager.getDeviceCode(app)

    private fun doc(collection: String, id: String, vararg fields: Pair<String, Any>) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(mapOf(*fields))
        idle()
        // The mobile config cache is cleared so the app's next read sees the document just
        // written.
        FirestoreManager.clearMobileFirestoreCache()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], for answers from the app's worker threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun Any.call(name: String, vararg args: Any?): Any? {
        // Takes the first declared method with that name, whatever its parameters, and makes it
        // callable even when private.
        val method = javaClass.declaredMethods.first { it.name == name }
        method.isAccessible = true
        try {
            return method.invoke(this, *args)
        } catch (e: InvocationTargetException) {
            // Unwraps reflection's wrapper so callers and assertThrows see the app's own
            // exception, such as ExitGuard's SecurityException.
            throw e.targetException
        }
    }

    /** onCreate stops at the gate: exitProcess(0) after finishAffinity. The activity then gets the screen the gated code sets. */
    private fun <T : android.app.Activity> behindTheGate(controller: ActivityController<T>, layout: Int): T {
        // create runs onCreate up to the exit, which ExitGuard turns into the exception asserted
        // here.
        assertThrows(SecurityException::class.java) { controller.create() }
        val a = controller.get()
        assertTrue(a.isFinishing)
        // Clears the flag set by finishAffinity so the test can keep using the activity as a live
        // one.
        shadowOf(a).resetIsFinishing()
        // Gives the activity the layout its gated code sets, since onCreate stopped before it.
        a.setContentView(layout)
        return a
    }

    private fun splash(): ActivityController<SplashActivity> {
        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        behindTheGate(controller, R.layout.activity_splash)
        assertEquals("Ứng dụng đã bị can thiệp trái phép!", ShadowToast.getTextOfLatestToast())
        // The rest of a normal launch after create: started, resumed and visible.
        return controller.start().postCreate(null).resume().visible()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects the text of every TextView in the latest dialog, whatever its layout.
     */
    private fun dialogTexts() = texts(dialog()!!.window!!.decorView)

    private fun startedPremiumWithTheDeviceCode(a: SplashActivity) {
        // nextStartedActivity takes the intent off the queue, unlike peekNextStartedActivity, so
        // each call checks one start.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PremiumActivity::class.java.name, next.component!!.className)
        assertEquals(code, next.getStringExtra("DEVICE_ID"))
    }

    @Test fun newerVersionForcesTheUpdateAndARefusedApkIsDeletedAndRetried() {
        // versionCode 2 is above the installed version (treated as 1 by the cleanup test), so a
        // forced update is offered.
        answer = """{"versionCode":2,"apkUrl":"http://127.0.0.1:${server.address.port}$apk","message":"Bản mới có kênh mới"}""".toByteArray()
        val a = splash().get()
        // The private check is called directly with the update URL, which the https handler sends
        // to this server.
        a.call("checkForUpdate", ConfigManager.getUpdateUrl())
        waitFor { dialog()?.isShowing == true }
        assertTrue(dialogTexts().contains("Bản mới có kênh mới"))
        val update = dialog()!!
        arrayListOf<View>().also { update.window!!.decorView.findViewsWithText(it, "CẬP NHẬT NGAY", View.FIND_VIEWS_WITH_TEXT) }
            .single().performClick()
        // Waits for a new dialog to replace the update dialog, which appears once the download
        // ends.
        waitFor { dialog() !== update && dialog()?.isShowing == true }
        assertEquals(1, hits.count { it == apk })
        assertFalse(update.isShowing)
        // Not this app's package or signature: nothing is kept, the error dialog offers a retry.
        assertEquals(emptyList<String>(), File(a.filesDir, "update").list()!!.toList())
        val error = dialog()!!
        assertEquals("Thử lại", error.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The retry downloads again (second hit on apk) and ends with another new dialog, with no
        // activity started.
        waitFor { hits.count { it == apk } == 2 && dialog() !== error && dialog()?.isShowing == true }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun noUpdateAnErrorOrBrokenJsonGoOnToTheAccessCheck() {
        // Three cases: same version, server error and unparsable JSON; each must go on as if there
        // were no update.
        for ((httpStatus, body) in listOf(200 to """{"versionCode":1}""", 500 to "", 200 to "{broken")) {
            status = httpStatus
            answer = body.toByteArray()
            val a = splash().get()
            a.call("checkForUpdate", ConfigManager.getUpdateUrl())
            // No premium config: the device is not allowed and goes to PremiumActivity.
            waitFor { shadowOf(a).peekNextStartedActivity() != null }
            startedPremiumWithTheDeviceCode(a)
        }
        // Only the update URL's path was ever requested, so no case started an APK download.
        assertTrue(hits.all { it == URL(ConfigManager.getUpdateUrl()).path })
    }

    @Test fun pendingApkIsInstalledThroughTheFileProviderOnceInstallsAreAllowed() {
        // A waiting version-2 APK is newer than the installed one, so the splash sets out to
        // install it.
        val file = pending(2)
        val controller = splash()
        val a = controller.get()
        idle()
        val settings = shadowOf(a).nextStartedActivity
        // Installs are not allowed yet, so the splash first opens the unknown-sources settings for
        // this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${a.packageName}", settings.dataString)
        // Back from the settings screen with installs allowed: onResume goes on with the install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for the user coming back from settings.
        controller.pause().resume()
        idle()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file is handed over as a content URI under the app's FileProvider authority and
        // update folder, not as a file path.
        assertEquals("content://com.tv365.xvt.app.tv365update/update/TV365_V2.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK stays on disk while the installer reads it.
        assertTrue(file.exists())
    }

    @Test fun pendingApkOfTheInstalledVersionIsCleanedUpAndTheFlowGoesOn() {
        // A waiting APK of version 1 is not newer than the installed build, so it is deleted and
        // the access check runs.
        val file = pending(1)
        val a = splash().get()
        idle()
        assertFalse(file.exists())
        startedPremiumWithTheDeviceCode(a)
    }

    @Test fun blockedLicenceShowsItsReasonOrTheFallback() {
        // Trial on, so only the licence's blocked flag keeps this device out.
        doc("premium_config", "system", "trialMobileEnabled" to true)
        doc("licenses", code, "blocked" to true, "active" to false, "blockReason" to "Vi phạm điều khoản")
        var a = splash().get()
        a.call("checkPremium")
        idle()
        assertTrue(dialogTexts().contains("Thiết bị của bạn đã bị khóa.\n\nVi phạm điều khoản"))
        assertNull(shadowOf(a).nextStartedActivity)

        // set replaces the whole document; the blank reason falls back to the contact message.
        doc("licenses", code, "blocked" to true, "blockReason" to " ")
        a = splash().get()
        a.call("checkPremium")
        idle()
        assertTrue(dialogTexts().contains("Thiết bị của bạn đã bị khóa.\n\nVui lòng liên hệ Admin để được hỗ trợ."))
    }

    @Test fun newDeviceTrialShowsTheNoticeOrMeetsTheMainScreenGate() {
        doc("premium_config", "system", "trialMobileEnabled" to true, "notificationMobile" to true,
            "notificationMobileTitle" to "Bảo trì", "notificationMobileMessage" to "Quay lại sau")
        var a = splash().get()
        a.call("checkPremium")
        idle()
        assertTrue(dialogTexts().containsAll(listOf("Bảo trì", "Quay lại sau")))
        assertNull(shadowOf(a).nextStartedActivity)

        // Notice off: openMainActivity checks the signature again, and refuses this build.
        doc("premium_config", "system", "trialMobileEnabled" to true, "notificationMobile" to false)
        a = splash().get()
        a.call("checkPremium")
        // openMainActivity runs from a posted task, so the exit and its SecurityException come out
        // of idle.
        assertThrows(SecurityException::class.java) { idle() }
        assertTrue(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun noAnswerInTenSecondsShowsTheConnectionErrorAndRetryChecksAgain() {
        // Trial off and no licence document, so the licence check decides.
        doc("premium_config", "system", "trialMobileEnabled" to false)
        val a = splash().get()
        a.call("checkPremium")
        // The config arrives, but the licence read is still out when the ten seconds are up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // Running exactly two tasks instead of idling lets the timeout fire while the licence
        // answer is still outstanding.
        shadowOf(Looper.getMainLooper()).runOneTask()
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(dialogTexts().contains("Không thể kết nối máy chủ. Vui lòng kiểm tra lại mạng Internet."))
        assertNull(shadowOf(a).peekNextStartedActivity())
        // Retry checks again, and with no licence the device goes to PremiumActivity.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        startedPremiumWithTheDeviceCode(a)
    }

    @Test fun anAccessAnswerThatArrivesWhileAwayIsTakenUpOnReturn() {
        val controller = splash()
        val a = controller.get()
        a.call("checkPremium")
        // Stopped before the answer is delivered; nothing may start while the splash is away.
        controller.pause().stop()
        idle()
        assertNull(shadowOf(a).peekNextStartedActivity())
        controller.start().resume()
        idle()
        startedPremiumWithTheDeviceCode(a)
    }

    private fun premium(): ActivityController<PremiumActivity> {
        val intent = Intent(app, PremiumActivity::class.java).putExtra("DEVICE_ID", code)
        val controller = Robolectric.buildActivity(PremiumActivity::class.java, intent)
        val a = behindTheGate(controller, R.layout.activity_premium)
        // Runs, in this order, the onCreate steps that follow the gate.
        listOf("initViews", "initData", "initEvents", "checkMobileAccess").forEach { a.call(it) }
        controller.start().postCreate(null).resume().visible()
        idle()
        return controller
    }

    private fun text(a: PremiumActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun premiumShowsTheCodeAndTheQrAndIsNotActivatedWithoutALicence() {
        // Every path answers with the logo PNG, so the QR request gets an image that decodes.
        answer = File("src/main/res/drawable/logo.png").readBytes()
        val a = premium().get()
        assertEquals(code, text(a, R.id.txtDeviceCode))
        assertEquals("Thiết bị chưa được kích hoạt Premium.", text(a, R.id.txtStatus))
        assertTrue(text(a, R.id.txtContact).startsWith("Thiết bị của bạn đã hết thời gian dùng thử."))
        waitFor { a.findViewById<ImageView>(R.id.imgQr).drawable != null }
        // The QR image is the only request, so no update or APK call reached the server.
        assertTrue(hits == listOf(URL(ConfigManager.getQrUrl()).path))
        // The button checks again.
        a.findViewById<Button>(R.id.btnActivated).performClick()
        idle()
        // After the check the button keeps its check text and the contact line changes.
        assertEquals("KIỂM TRA PREMIUM", a.findViewById<Button>(R.id.btnActivated).text.toString())
        assertTrue(text(a, R.id.txtContact).startsWith("Vui lòng liên hệ Admin để được hỗ trợ."))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun premiumChecksAgainOnReturnWhenTheAnswerCameWhileAway() {
        val controller = premium()
        val a = controller.get()
        // The user presses the button and leaves before the answer comes.
        a.findViewById<Button>(R.id.btnActivated).performClick()
        // Leaves before the answer is delivered; on return the screen checks again and ends in the
        // same not-activated state.
        controller.pause().stop()
        idle()
        controller.start().resume()
        idle()
        assertEquals("Thiết bị chưa được kích hoạt Premium.", text(a, R.id.txtStatus))
        assertEquals("KIỂM TRA PREMIUM", a.findViewById<Button>(R.id.btnActivated).text.toString())
    }

    @Test fun premiumShowsTheBlockedScreen() {
        doc("premium_config", "system", "trialMobileEnabled" to true)
        // Blocked wins even though active is true.
        doc("licenses", code, "blocked" to true, "active" to true)
        val a = premium().get()
        assertEquals("🔒 THIẾT BỊ ĐÃ BỊ KHÓA", text(a, R.id.txtStatus))
        // The check button is hidden, so a blocked device has nothing to retry.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnActivated).visibility)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun premiumWithoutNetworkSaysSo() {
        // Offline before the screen is built, so checkMobileAccess sees no internet.
        online(false)
        val a = premium().get()
        assertEquals("Không có kết nối Internet!", text(a, R.id.txtStatus))
        assertEquals("KIỂM TRA LẠI", a.findViewById<Button>(R.id.btnActivated).text.toString())
    }

    /** Sees the signature gate's System.exit as a SecurityException; allows everything else. */
    private class ExitGuard : SecurityManager() {
        /**
         * Throws for every exit status, so no exit call can end the test JVM while this manager is
         * set.
         */
        override fun checkExit(status: Int): Unit = throw SecurityException("exit($status)")
        /**
         * Empty overrides allow every other permission check, including the
         * setSecurityManager(null) in stop.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
    }

    companion object {
        /** FileProvider caches its roots statically, while each test has a new data folder. */
        /** A downloaded update waiting to be installed, as savePendingUpdate leaves it for both splash screens. */
        fun pending(version: Int): File {
            val app = RuntimeEnvironment.getApplication()
            // Version and path must match what the splash screens read, e.g. pending(2) writes
            // update/TV365_V2.apk and pending_version_code 2.
            val file = File(app.filesDir, "update/TV365_V$version.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
            app.getSharedPreferences("tv365_update_state", 0).edit().putString("pending_apk_url", "http://127.0.0.1/app.apk")
                .putInt("pending_version_code", version).putString("pending_apk_path", file.path).commit()
            return file
        }

        fun clearFileProviderCache() {
            // Reaches FileProvider's private static sCache by reflection and empties it.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as HashMap<*, *>).clear() }
        }
    }
}
