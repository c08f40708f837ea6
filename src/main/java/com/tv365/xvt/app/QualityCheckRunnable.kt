/*
 * While the player view is visible, asks the player for its highest quality and shows the result
 * on the quality button. It keeps retrying until a quality other than AUTO appears.
 */
package com.tv365.xvt.app

import android.view.View

class QualityCheckRunnable(
    private val activity: MainActivity,
    private val radio: Boolean,
    private val qualityStart: Long
) : Runnable {

    override fun run() {
        if (activity.binding.media3Container.visibility != View.VISIBLE) return

        val selected = activity.tv365Player?.selectHighestQuality() ?: "AUTO"
        activity.binding.btnMedia3Quality.text = selected

        // Non-radio streams are polled every 250 ms for at most 10 seconds from qualityStart.
        if (!radio && selected == "AUTO" && System.currentTimeMillis() - qualityStart < 10_000L) {
            activity.binding.media3Container.postDelayed(this, 250L)
        }
    }
}
