/*
 * Robolectric tests of MainActivity's start-up. They cover which playlist paths are requested, in
 * what order, and under which mode and on/off flags. They also cover the shared-preferences cache
 * that holds the playlist and how the list reaches the page's JavaScript. The rest check the
 * terms, notice, maintenance and exit dialogs and the three steps of Back. Dialog checks compare
 * the text of every TextView in the latest showing dialog, joined with '|'.
 */
package com.tv365.xvt.app

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The phone main screen from its start: playlist servers, cache, page, notices, terms and Back. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val fx = MainScreenFixture()
    private val list = MainScreenFixture.playlist("VTV1" to fx.url("/vtv1.m3u8"))

    @After fun tearDown() = fx.close()

    /**
     * A depth-first walk. A TextView gives its non-empty text, a group gives its children's texts
     * in child order, and any other view gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns null when no dialog exists or the latest one is closed, so null means nothing is on
     * screen.
     */
    private fun shownDialogText(): String? =
        (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).joinToString("|") }

    @Test fun firstServerFailsSoTheSecondIsUsedCachedAndPushedToThePage() {
        fx.bodies["/b.m3u"] = list
        fx.servers("/a.m3u", "/b.m3u", "codeberg" to "ON")
        fx.acceptTerms()
        val activity = fx.launch()
        val web = shadowOf(activity.binding.webView)
        // The page is the bundled asset. The page-finished callback is called directly so the
        // activity treats the page as loaded.
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(activity.binding.webView, web.lastLoadedUrl)
        val bridge = fx.bridge(activity)
        fx.waitFor { bridge.getRawM3U() == list }
        fx.idle()
        // /a.m3u has no body set. Both paths are requested in order, and /b.m3u's list is used: it
        // is reported by the bridge, cached under raw_m3u and passed to the page's
        // setChannelsFromAndroid.
        assertEquals(listOf("/a.m3u", "/b.m3u"), fx.hits)
        assertEquals(fx.url("/b.m3u"), bridge.getCloudflareUrl())
        assertEquals(list, fx.prefs("tv365_m3u_cache").getString("raw_m3u", null))
        assertTrue(web.lastEvaluatedJavascript.contains("window.setChannelsFromAndroid(\"#EXTM3U"))
        assertEquals(null, shownDialogText())
    }

    @Test fun serverModeAndOnOffFlagsPickTheSources() {
        fx.bodies["/a.m3u"] = list
        fx.bodies["/b.m3u"] = list.replace("VTV1", "VTV2")
        // The mode names the second source only and its flag is the number 1, so only /b.m3u is
        // requested and VTV2 appears.
        fx.servers("/a.m3u", "/b.m3u", "mode" to "codeberg_only", "codeberg" to 1)
        fx.acceptTerms()
        val bridge = fx.bridge(fx.launch())
        fx.waitFor { bridge.getRawM3U()!!.contains("VTV2") }
        assertEquals(listOf("/b.m3u"), fx.hits)

        fx.hits.clear()
        // The cache is cleared so the second launch can't fall back to the first list.
        fx.prefs("tv365_m3u_cache").edit().clear().commit()
        // Here the mode, written in upper case, names the first source, whose flag is "OFF".
        // Nothing is requested, the list stays empty, the maintenance dialog shows and
        // last_github_on is stored as false.
        fx.servers("/a.m3u", "/b.m3u", "mode" to "GITHUB_ONLY", "github" to "OFF", "codeberg" to "ON")
        val second = fx.launch()
        fx.idle()
        assertTrue(shownDialogText()!!.contains("MÁY CHỦ ĐANG BẢO TRÌ"))
        assertEquals("", fx.bridge(second).getRawM3U())
        assertTrue(fx.hits.isEmpty())
        assertFalse(fx.prefs("tv365_m3u_cache").getBoolean("last_github_on", true))
    }

    @Test fun noWorkingServerShowsTheMaintenanceDialog() {
        fx.servers("/a.m3u", "/b.m3u", "codeberg" to true)
        // Both paths fail: /a.m3u has no body and /b.m3u returns HTML, which is not accepted as a
        // playlist.
        fx.bodies["/b.m3u"] = "<html>not a playlist</html>"
        fx.acceptTerms()
        fx.launch()
        fx.waitFor { shownDialogText()?.contains("MÁY CHỦ ĐANG BẢO TRÌ") == true }
        assertEquals(listOf("/a.m3u", "/b.m3u"), fx.hits)
    }

    @Test fun theCachedPlaylistIsUsedAtTheNextStartUntilTheServerAnswers() {
        fx.bodies["/a.m3u"] = list
        fx.servers("/a.m3u", null)
        fx.acceptTerms()
        fx.launch()
        fx.waitFor { fx.prefs("tv365_m3u_cache").getString("raw_m3u", null) == list }

        val fresh = list.replace("VTV1", "VTV3")
        fx.bodies["/a.m3u"] = fresh
        // The answer comes after 1500 ms, so right after launch the bridge still holds the cached
        // list. The fresh list replaces it later.
        fx.delayMs = 1500
        val bridge = fx.bridge(fx.launch())
        assertEquals(list, bridge.getRawM3U())
        fx.waitFor { bridge.getRawM3U() == fresh }
    }

    @Test fun termsDialogShowsOnceAndIsSkippedWithinTheInterval() {
        fx.bodies["/a.m3u"] = list
        fx.servers("/a.m3u", null)
        val first = fx.launch()
        fx.idle()
        val terms = ShadowDialog.getLatestDialog()
        assertTrue(shownDialogText()!!.contains("ĐIỀU KHOẢN SỬ DỤNG"))
        val accept = ArrayList<View>()
        terms.window!!.decorView.findViewsWithText(accept, "ĐỒNG Ý & TIẾP TỤC", View.FIND_VIEWS_WITH_TEXT)
        // Accepting dismisses the dialog, stores the time under tv365_terms_accepted_at and passes
        // that value, in quotes, to the page's JavaScript.
        accept.single().performClick()
        assertFalse(terms.isShowing)
        val acceptedAt = fx.prefs("tv365_terms_cache").getLong("tv365_terms_accepted_at", 0L)
        assertTrue(acceptedAt > 0L)
        assertTrue(shadowOf(first.binding.webView).lastEvaluatedJavascript.contains("'$acceptedAt'"))

        fx.launch()
        fx.idle()
        // The latest dialog is still the first one, so no terms dialog was shown on this launch.
        assertEquals(terms, ShadowDialog.getLatestDialog())

        // Moving the acceptance 25 hours back makes the terms show again. The interval is
        // therefore shorter than 25 hours.
        fx.prefs("tv365_terms_cache").edit().putLong("tv365_terms_accepted_at", acceptedAt - 25 * 3_600_000L).commit()
        fx.launch()
        fx.idle()
        assertTrue(shownDialogText()!!.contains("ĐIỀU KHOẢN SỬ DỤNG"))
    }

    @Test fun startupNoticeShowsWhenNotificationMobileIsOn() {
        fx.bodies["/a.m3u"] = list
        fx.servers("/a.m3u", null)
        fx.doc("premium_config", "system", mapOf(
            "notificationMobile" to "on", "notificationMobileTitle" to "Bảo trì", "notificationMobileMessage" to "Quay lại sau"))
        fx.launch()
        fx.idle()
        // Title, message and close button appear in that order. The flag is the string "on", and
        // terms were not accepted in this test.
        assertEquals("Bảo trì|Quay lại sau|ĐÓNG", shownDialogText())
    }

    @Test fun backLeavesThePlayerThenGoesBackInTheWebThenAsksToExit() {
        fx.bodies["/a.m3u"] = list
        fx.servers("/a.m3u", null)
        fx.acceptTerms()
        val activity = fx.launch()
        val bridge = fx.bridge(activity)
        fx.waitFor { bridge.getRawM3U() == list }
        bridge.playChannel(fx.url("/vtv1.m3u8"), null)
        fx.idle()
        assertTrue(fx.playing(activity))

        // The first Back stops the player, shows the WebView and returns to portrait.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(fx.playing(activity))
        assertEquals(View.VISIBLE, activity.binding.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(null, fx.mediaUri(activity))

        val web = shadowOf(activity.binding.webView)
        web.pushEntryToHistory(web.lastLoadedUrl)
        web.pushEntryToHistory("file:///android_asset/index.html#about")
        // The second Back, with two history entries, goes back in the WebView once and opens no
        // dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertEquals(null, shownDialogText())

        activity.onBackPressedDispatcher.onBackPressed()
        // After that step back, the third Back opens the exit dialog.
        assertTrue(shownDialogText()!!.startsWith("THOÁT ỨNG DỤNG"))
    }
}
