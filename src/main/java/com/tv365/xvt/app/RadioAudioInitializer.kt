/*
 * Posted by MainActivity.onCreate 650 ms after start: from then on the device's volume keys set the
 * music stream, the one that channels and radio play on and that the volume swipe changes.
 */
package com.tv365.xvt.app

import android.media.AudioManager

class RadioAudioInitializer(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }
}
