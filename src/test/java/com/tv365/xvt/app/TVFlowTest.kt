/*
 * Drives PremiumActivityTV against the in-process Firestore, and MainActivityTV's keys, Back and
 * update download, under Robolectric. Before each test, start() resets Firebase and the
 * file-provider cache, sets a padded lowercase Android ID and marks the network online; a test
 * that needs another state changes it afterwards. Firestore answers and snapshot events are queued
 * on the main looper, so tests idle() after writes and after opening a screen before they assert.
 */
package com.tv365.xvt.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The TV screens: PremiumActivityTV's access states and MainActivityTV's D-pad bridge and Back. */
@RunWith(RobolectricTestRunner::class)
class TVFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Firebase comes first because FirebaseFirestore.getInstance() throws until a FirebaseApp
     * exists. The ID " ab12cd " shows as device code TV365-TV-AB12CD, trimmed and upper-cased.
     */
    @Before fun start() {
        TestFirebase.start()
        PhoneFlowTest.clearFileProviderCache()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " ab12cd ")
        online(true)
    }

    /**
     * Gives the active network new capabilities, with INTERNET only when on is true.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun noNetworkSaysSo() {
        online(false)
        assertEquals("KHÔNG CÓ KẾT NỐI MẠNG", status(premium()))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun premium(): PremiumActivityTV = Robolectric.buildActivity(PremiumActivityTV::class.java).setup().get().also { idle() }

    private fun status(a: PremiumActivityTV) = a.findViewById<TextView>(R.id.txtStatus).text.toString()

    @Test fun noConfigMeansPremiumRequired() {
        val a = premium()
        assertEquals("TV365-TV-AB12CD", a.findViewById<TextView>(R.id.txtDeviceCode).text.toString())
        assertEquals("CHƯA KÍCH HOẠT PREMIUM", status(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnActivated).visibility)
    }

    @Test fun blockedDeviceShowsBlockedState() {
        FirebaseFirestore.getInstance().collection("premium_config").document("system").set(mapOf("trialTVEnabled" to true))
        // Licenses are keyed by device code, so this document belongs to the device set up in
        // start().
        FirebaseFirestore.getInstance().collection("licenses").document("TV365-TV-AB12CD").set(mapOf("blocked" to true, "active" to false))
        idle()
        val a = premium()
        assertEquals("THIẾT BỊ ĐÃ BỊ KHÓA", status(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnActivated).visibility)
    }

    @Test fun newDeviceTrialOpensMainScreenAndConfigChangeRechecks() {
        val system = FirebaseFirestore.getInstance().collection("premium_config").document("system")
        system.set(mapOf("trialTVEnabled" to true, "notificationTV" to true, "notificationTVMessage" to "Bảo trì"))
        idle()
        val a = premium()
        // The trial the app started for this new device lets it through, to the TV notice.
        assertTrue(FirebaseFirestore.getInstance().collection("licenses").document("TV365-TV-AB12CD").get().also { idle() }.result.exists())
        assertNull(shadowOf(a).nextStartedActivity)
        // The notice is switched off while the screen is open: the quiet recheck opens the main screen.
        system.set(mapOf("trialTVEnabled" to true, "notificationTV" to false))
        idle()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivityTV::class.java.name, next.component!!.className)
        assertEquals("TV365-TV-AB12CD", next.getStringExtra("DEVICE_ID"))
    }

    @Test fun anAnswerThatArrivesWhileAwayIsCheckedAgainOnReturn() {
        val controller = Robolectric.buildActivity(PremiumActivityTV::class.java).setup()
        // The user presses the button and leaves before the answer comes.
        controller.get().findViewById<View>(R.id.btnActivated).performClick()
        // Stopping before idle() makes the click's Firestore answer arrive while the activity is
        // stopped.
        controller.pause().stop()
        idle()
        controller.start().resume()
        idle()
        assertEquals("CHƯA KÍCH HOẠT PREMIUM", status(controller.get()))
    }

    /** onCreate stops at the signature gate in this unsigned build; the tests below start behind it. */
    private fun mainTV(): MainActivityTV {
        val a = Robolectric.buildActivity(MainActivityTV::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertNull(a.webView)
        // Clears the finish flag left by onCreate so the test works on a screen that is not
        // finishing.
        shadowOf(a).resetIsFinishing()
        a.setContentView(R.layout.activity_main_tv)
        a.webView = a.findViewById(R.id.webView)
        a.webView.webChromeClient = WebChromeClientImpl(a)
        // The activity is already resumed, so this handler is active at once and receives Back in
        // backHidesTheFullScreenVideo.
        a.onBackPressedDispatcher.addCallback(a, BackPressHandler(a))
        return a
    }

    private fun key(a: MainActivityTV, code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test fun dpadKeyWaitsForTheBridgeAndRepeatsAreDropped() {
        val a = mainTV()
        val web = shadowOf(a.webView)
        // The bridge is not yet known, so code 20 (DPAD_DOWN) is held in pendingKeyCode while the
        // page is probed for TV365_DPAD_KEY.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, a.pendingKeyCode)
        assertEquals("typeof window.TV365_DPAD_KEY==='function'", web.lastEvaluatedJavascript)
        // Answering the probe with "true" sends the held code to the page and resets
        // pendingKeyCode to 0.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("window.TV365_DPAD_KEY(20)", web.lastEvaluatedJavascript)
        assertEquals(0, a.pendingKeyCode)
        // An immediate second DPAD_DOWN is not held, so pendingKeyCode stays 0.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, a.pendingKeyCode)
        // With the flag set, DPAD_UP (19) goes to the page with no probe.
        a.dpadBridgeReady = true
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("window.TV365_DPAD_KEY(19)", web.lastEvaluatedJavascript)
        key(a, KeyEvent.KEYCODE_DPAD_UP) // within 55 ms of the last one
        assertEquals("window.TV365_DPAD_KEY(19)", web.lastEvaluatedJavascript)
    }

    @Test fun backHidesTheFullScreenVideo() {
        val a = mainTV()
        var hidden = false
        val video = View(a)
        // The lambda is the CustomViewCallback, and hidden records its onCustomViewHidden call.
        a.webView.webChromeClient!!.onShowCustomView(video) { hidden = true }
        assertEquals(View.GONE, a.webView.visibility)
        // Back reaches the BackPressHandler from mainTV(), which calls that callback, detaches the
        // video and shows the web view again.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, a.webView.visibility)
    }

    @Test fun finishedUpdateDownloadStartsTheInstaller() {
        val a = mainTV()
        a.downloadId = 7L
        // apkFileName names the update file in the app's external Downloads folder; the expected
        // URI shows it as TV365-update.apk.
        File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), a.apkFileName).writeBytes(byteArrayOf(1, 2, 3))
        fun done(id: Long) = a.downloadReceiver.onReceive(a, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        done(8L) // another app's download
        assertNull(shadowOf(a).nextStartedActivity)
        done(7L)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The URI is built under the provider authority com.tv365.xvt.app.tv365update, with the
        // file on its download path.
        assertEquals("content://com.tv365.xvt.app.tv365update/download/TV365-update.apk", install.data.toString())
    }
}
