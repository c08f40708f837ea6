/*
 * The phone screen's player: a media3 ExoPlayer shown in the screen's PlayerView. play() takes a
 * stream URL and, when one is given, the stream's ClearKey key ("kid:key" in hex, several joined by
 * commas, as playlists write license_key, or a ClearKey JSON licence). The quality calls list and
 * pin the video heights of the current stream. navigateChannel plays the next or previous stream of
 * the screen's playlist through the screen's own bridge, so the premium gate applies to it too.
 */
package com.tv365.xvt.app.player

import android.util.Base64
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.tv365.xvt.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject

class TV365Player(private val activity: MainActivity, private val playerView: PlayerView) {
    private val player: ExoPlayer = ExoPlayer.Builder(activity).build()
    private var currentUrl: String? = null

    init {
        playerView.player = player
    }

    // Radio streams play their sound only.
    fun play(url: String, key: String?, isRadio: Boolean) {
        currentUrl = url
        val item = MediaItem.Builder().setUri(url)
        val factory = DefaultMediaSourceFactory(activity)
        val license = clearKeyLicense(key)
        if (license != null) {
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
            factory.setDrmSessionManagerProvider {
                DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(LocalMediaDrmCallback(license))
            }
        }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, isRadio)
            .build()
        player.setMediaSource(factory.createMediaSource(item.build()))
        player.prepare()
        player.playWhenReady = true
    }

    fun stop() {
        currentUrl = null
        player.stop()
        player.clearMediaItems()
    }

    fun release() {
        player.release()
    }

    // Heights of the stream's video tracks, highest first, e.g. "720p".
    fun getAvailableQualities(): List<String> =
        videoTracks().map { it.second.height }.filter { it > 0 }.distinct().sortedDescending().map { "${it}p" }

    // Pins the video track of that height; -1 (or a height the stream lacks) lets the player choose.
    fun setQuality(height: Int) {
        val params = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        val track = videoTracks().firstOrNull { it.second.height == height && height > 0 }
        if (track != null) params.setOverrideForType(TrackSelectionOverride(track.first.mediaTrackGroup, track.third))
        player.trackSelectionParameters = params.build()
    }

    // Pins the highest video height and returns its label, or null while the stream shows none.
    fun selectHighestQuality(): String? {
        val height = videoTracks().maxOfOrNull { it.second.height } ?: return null
        if (height <= 0) return null
        setQuality(height)
        return "${height}p"
    }

    fun navigateChannel(offset: Int) {
        val bridge = activity.AndroidBridge()
        val streams = playlistStreams(bridge.getRawM3U().orEmpty())
        if (streams.isEmpty()) return
        val index = streams.indexOfFirst { it.first == currentUrl }
        val target = when {
            index >= 0 -> Math.floorMod(index + offset, streams.size)
            offset > 0 -> 0
            else -> streams.size - 1
        }
        bridge.playChannel(streams[target].first, streams[target].second)
    }

    fun toggleAspectRatioOverlayMode() {
        playerView.resizeMode = if (playerView.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    // Collapsing shrinks the video away and returns the screen to its channel list.
    fun animateVideoContainer(expand: Boolean) {
        val container = playerView.parent as? View ?: playerView
        if (expand) {
            container.animate().scaleX(1f).scaleY(1f).setDuration(200L).start()
            return
        }
        container.animate().scaleX(0f).scaleY(0f).setDuration(200L).withEndAction {
            container.scaleX = 1f
            container.scaleY = 1f
            activity.AndroidBridge().stopChannel()
        }.start()
    }

    // Gives the video frame the stream's own aspect ratio again and lays it out anew, so nothing at
    // the picture's edges (such as a channel logo) is cut off.
    fun invalidateVideoSizeForSafeLogo() {
        val size = player.videoSize
        val frame = playerView.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
        if (frame != null && size.width > 0 && size.height > 0) {
            frame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height)
        }
        playerView.requestLayout()
    }

    private fun videoTracks(): List<Triple<Tracks.Group, Format, Int>> =
        player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).map { Triple(group, group.getTrackFormat(it), it) } }

    // Every stream line of the playlist, with the license_key of its entry, if any.
    private fun playlistStreams(text: String): List<Pair<String, String?>> {
        val streams = mutableListOf<Pair<String, String?>>()
        var key: String? = null
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.startsWith(LICENSE_KEY, ignoreCase = true)) {
                key = line.substring(LICENSE_KEY.length).trim()
            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                streams.add(Pair(line, key))
                key = null
            }
        }
        return streams
    }

    private fun clearKeyLicense(key: String?): ByteArray? {
        val text = key?.trim().orEmpty()
        if (text.startsWith("{")) return text.toByteArray()
        val keys = JSONArray()
        for (pair in text.split(',')) {
            val parts = pair.trim().split(':')
            if (parts.size != 2 || !parts.all { HEX_128.matches(it) }) return null
            keys.put(JSONObject().put("kty", "oct").put("kid", base64Url(parts[0])).put("k", base64Url(parts[1])))
        }
        return JSONObject().put("keys", keys).put("type", "temporary").toString().toByteArray()
    }

    private fun base64Url(hex: String): String {
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private companion object {
        const val LICENSE_KEY = "#KODIPROP:inputstream.adaptive.license_key="
        val HEX_128 = Regex("[0-9a-fA-F]{32}")
    }
}
