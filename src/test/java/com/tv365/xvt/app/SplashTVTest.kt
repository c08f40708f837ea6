/*
 * Runs SplashActivityTV against a loopback server that serves one update JSON per test, reached
 * through the process-wide https handler in the companion. serve registers the JSON, starts the
 * server and sets the property the handler reads; runSplash then launches the activity and pumps
 * the main looper until a condition holds. stop clears the property, so later https requests fail
 * with IOException instead of reaching a stopped server.
 */
package com.tv365.xvt.app

import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * SplashActivityTV's update check. Its update URL is a constant of the code; the test's URL stream
 * handler sends https requests to a server on 127.0.0.1 named by the tv365.test.https property.
 */
@RunWith(RobolectricTestRunner::class)
class SplashTVTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private fun serve(json: String) {
        // Only this path is served; any other path, such as the APK, gets the server's default
        // 404.
        server.createContext("/main/update_tv.json") { ex ->
            val body = json.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        // Must be set before any https request, since the handler reads it on each connection.
        System.setProperty(PROPERTY, "127.0.0.1:${server.address.port}")
        installHandler()
    }

    @After fun stop() {
        System.clearProperty(PROPERTY)
        server.stop(0)
    }

    private fun runSplash(done: (SplashActivityTV) -> Boolean): SplashActivityTV =
        Robolectric.buildActivity(SplashActivityTV::class.java).setup().get().also { a -> waitFor { done(a) } }

    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            // Advancing the looper clock runs delayed posts; the real sleep lets the update
            // request's thread deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test fun noNewerVersionGoesToPremiumWithTheDeviceCode() {
        // versionCode 1 equals the installed version, so no update is offered.
        serve("""{"versionCode":1,"apkUrl":"http://127.0.0.1/app.apk"}""")
        val a = runSplash { shadowOf(it).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PremiumActivityTV::class.java.name, next.component!!.className)
        // TV codes start with TV365-TV-, unlike the phone's TV365-DT-.
        assertTrue(next.getStringExtra("DEVICE_ID")!!.startsWith("TV365-TV-"))
    }

    @Test fun newerVersionIsOfferedInTheForcedUpdateDialogAgainAfterAFailedDownload() {
        // A newer version whose APK URL is on this server, where no APK is served.
        serve("""{"versionCode":2,"apkUrl":"http://127.0.0.1:${server.address.port}/app.apk","message":"Bản mới"}""")
        val a = runSplash { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(shadowOf(a).nextStartedActivity)
        // The splash stays open while the forced update is on screen.
        assertTrue(a.isFinishing.not())
        // The server has no APK (HTTP 404): after the toast the same dialog offers the update again.
        val dialog = ShadowDialog.getLatestDialog()
        arrayListOf<View>().also { dialog.window!!.decorView.findViewsWithText(it, "CẬP NHẬT NGAY", View.FIND_VIEWS_WITH_TEXT) }
            .single().performClick()
        // The dialog closes while downloading and is shown again once the download fails.
        assertFalse(dialog.isShowing)
        waitFor { dialog.isShowing }
        assertEquals("Không thể tải bản cập nhật: Máy chủ trả về HTTP 404", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun pendingApkOfTheInstalledVersionIsCleanedUpAndTheFlowGoesOn() {
        // Uses the phone test's helper, since both splash screens read the same update state.
        val apk = PhoneFlowTest.pending(1)
        val a = runSplash { shadowOf(it).peekNextStartedActivity() != null }
        assertEquals(PremiumActivityTV::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(apk.exists())
    }

    companion object {
        /**
         * Holds host:port of the test server; while it is unset the handler throws IOException.
         */
        const val PROPERTY = "tv365.test.https"

        /** Set once per JVM (a second set throws Error, e.g. from another sandbox's copy of this class). */
        fun installHandler() {
            try {
                // The factory is per JVM; every https URL created afterwards goes through it.
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            val target = System.getProperty(PROPERTY) ?: throw IOException("no network in tests")
                            return URL("http://$target${u.file}").openConnection()
                        }
                    }
                }
            } catch (_: Error) {
            }
        }
    }
}
