/*
 * Robolectric tests that launch MainActivity with a three-entry playlist (a free DASH stream, a
 * premium HLS stream and a radio MP3) and drive playback through its AndroidBridge. Only the
 * premium entry has a premium_channels document. Each test checks an effect it can observe: the
 * latest dialog, the current media URI and whether it plays, the media item's DRM scheme, overlay
 * children and visibility, or window brightness and music volume after synthetic swipes. Setup
 * reports a touchscreen and waits until the bridge holds this exact playlist, so every test starts
 * with the list loaded.
 */
package com.tv365.xvt.app

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Playback from the page's bridge: the premium gate, radio, quality, channel buttons and swipes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPlaybackTest {
    private val fx = MainScreenFixture()
    private val free = fx.url("/live/free.mpd")
    private val premium = fx.url("/live/premium.m3u8")
    private val radio = fx.url("/radio/vov1.mp3")
    /**
     * The channel-button test steps through this order. Before Free it wraps to VOV1, and after
     * Free comes VTV Premium.
     */
    private val list = MainScreenFixture.playlist("Free" to free, "VTV Premium" to premium, "VOV1" to radio)
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.AndroidBridge

    @Before fun start() {
        fx.bodies["/list.m3u"] = list
        fx.servers("/list.m3u", null)
        // The document id is the channel name in lower case. mobilePremium true is what makes the
        // gate stop this channel.
        fx.doc("premium_channels", "vtv premium", mapOf("name" to "VTV Premium", "mobilePremium" to true))
        fx.acceptTerms()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        activity = fx.launch()
        bridge = fx.bridge(activity)
        // No test body runs until the bridge returns exactly this playlist text.
        fx.waitFor { bridge.getRawM3U() == list }
    }

    @After fun tearDown() = fx.close()

    /**
     * Any latest dialog that is showing counts as the premium dialog.
     */
    private fun premiumDialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test fun premiumChannelIsBlockedWhileNotEntitledAndAFreeOnePlaysWithItsKey() {
        // The gate test needs a device without mobile premium.
        assertFalse(bridge.isMobilePremiumActive())
        bridge.playChannel(premium, null)
        fx.idle()
        assertTrue(premiumDialogShown())
        assertFalse(fx.playing(activity))
        // A blocked channel leaves no media item URI at all, not just a paused player.
        assertNull(fx.mediaUri(activity))
        ShadowDialog.getLatestDialog().dismiss()

        // Two 32-hex-digit parts joined by ':' form one ClearKey pair. The CLEARKEY_UUID check
        // below shows the key reached the media item's DRM configuration.
        val key = "0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210"
        bridge.playChannelWithPremiumHint(free, key, "free", "tv", false)
        fx.idle()
        assertTrue(fx.playing(activity))
        assertEquals(free, fx.mediaUri(activity))
        val item = activity.binding.playerView.player!!.currentMediaItem!!
        assertEquals(C.CLEARKEY_UUID, item.localConfiguration!!.drmConfiguration!!.scheme)
        assertFalse(premiumDialogShown())
    }

    @Test fun channelButtonsStepThroughThePlaylistBehindTheSameGate() {
        bridge.playChannel(free, null)
        fx.idle()
        // From the first entry, previous wraps to the last entry, the radio.
        activity.binding.btnPrevChannel.performClick()
        fx.idle()
        assertEquals(radio, fx.mediaUri(activity))
        // The first next wraps from the radio to Free. The second reaches VTV Premium, which the
        // gate stops, so Free stays the media URI.
        activity.binding.btnNextChannel.performClick()
        activity.binding.btnNextChannel.performClick()
        fx.idle()
        assertTrue(premiumDialogShown())
        assertEquals(free, fx.mediaUri(activity))
    }

    @Test fun aRequestOvertakenByANewerOneIsDropped() {
        // Before the premium list has come, both requests wait for it and are answered in order.
        val early = fx.start().create().get()
        val earlyBridge = fx.bridge(early)
        earlyBridge.playChannel(premium, null)
        earlyBridge.playChannel(free, null)
        fx.idle()
        // The overtaken premium request neither raises a dialog nor plays. Only the newer free one
        // does.
        assertFalse(premiumDialogShown())
        assertEquals(free, fx.mediaUri(early))
    }

    @Test fun radioShowsItsOverlayAndItsLinkIsRefreshedSilently() {
        bridge.playChannel(radio, null)
        fx.idle()
        val container = activity.binding.media3Container
        // The radio overlay is a child of media3Container, and the aspect button is hidden for
        // sound-only playback.
        assertTrue((0 until container.childCount).any { container.getChildAt(it) is MainActivity.RadioOverlayView })
        assertEquals(View.GONE, activity.binding.btnAspectRatio.visibility)

        // The radio entry moves to a new path. After 60 s of main-looper time, playback must
        // switch to the new URL with no dialog check in between, and the overlay must still be the
        // top child.
        val moved = fx.url("/radio/vov1-new.mp3")
        fx.bodies["/list.m3u"] = list.replace(radio, moved)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        fx.waitFor { fx.mediaUri(activity) == moved }
        assertTrue(container.getChildAt(container.childCount - 1) is MainActivity.RadioOverlayView)
    }

    @Test fun qualityMenuListsTheStreamsHeights() {
        // A two-rendition DASH manifest at 640×360 and 1280×720 gives the track list two heights.
        fx.bodies["/live/free.mpd"] = """<?xml version="1.0"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S" minBufferTime="PT2S">
            <Period><AdaptationSet mimeType="video/mp4" contentType="video">
            <SegmentTemplate media="${'$'}RepresentationID${'$'}-${'$'}Number${'$'}.m4s" initialization="${'$'}RepresentationID${'$'}.mp4" duration="2" startNumber="1"/>
            <Representation id="v360" bandwidth="400000" codecs="avc1.42c01e" width="640" height="360"/>
            <Representation id="v720" bandwidth="1500000" codecs="avc1.64001f" width="1280" height="720"/>
            </AdaptationSet></Period></MPD>"""
        bridge.playChannel(free, null)
        // Waits until the quality button reads 720p, the higher of the two heights.
        fx.waitFor { activity.binding.btnMedia3Quality.text == "720p" }
        activity.binding.btnMedia3Quality.performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
        // AUTO comes first, then the heights from highest to lowest.
        assertEquals(listOf("AUTO", "720p", "360p"), items)
    }

    @Test fun swipeOnTheLeftSetsBrightnessAndOnTheRightTheMusicVolume() {
        bridge.playChannel(free, null)
        fx.idle()
        val root = activity.binding.root
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 2 so a rise can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Each swipe starts at 80% of the root height and moves up by 20% of it, via a 40 px first
        // move. All events share one timestamp.
        fun swipe(x: Float) {
            val t = SystemClock.uptimeMillis()
            val y = root.height * 0.8f
            for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to root.height * 0.2f, MotionEvent.ACTION_UP to root.height * 0.2f)) {
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y - dy, 0))
            }
        }
        // A swipe on the left quarter raises brightness above 0.5 and leaves the music volume at
        // 2.
        swipe(root.width * 0.25f)
        assertTrue(activity.window.attributes.screenBrightness > 0.5f)
        assertEquals(View.VISIBLE, activity.binding.brightnessOverlay.visibility)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        swipe(root.width * 0.75f)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2)
        assertEquals(View.VISIBLE, activity.binding.volumeOverlay.visibility)
        // The label is volume × 100 / max with integer division. For example, 5 of 15 shows "33%".
        assertEquals("${audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}%",
            activity.binding.valueVolume.text.toString())
        // One second of looper time is enough for the brightness overlay to hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.binding.brightnessOverlay.visibility)
    }
}
