/*
 * Checks which splash screen the router hands off to on a default phone, in television UI mode and
 * on a 600dp-wide screen. Every test goes through start(), which runs the router through create,
 * start and resume, requires it to have finished itself and returns the class name of the activity
 * it launched.
 */
package com.tv365.xvt.app

import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The README's start command: launches RouterActivityTV and prints the screen it reaches. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    private fun start(): String {
        val router = Robolectric.buildActivity(RouterActivityTV::class.java).setup().get()
        assertTrue(router.isFinishing)
        // nextStartedActivity takes the launch intent off the shadow's queue, and the test fails
        // with an exception if nothing was started or the intent names no component.
        val next = shadowOf(router).nextStartedActivity.component!!.className
        println("RouterActivityTV -> $next")
        return next
    }

    @Test
    fun phoneReachesSplashActivity() = assertEquals(SplashActivity::class.java.name, start())

    @Test
    fun tvReachesSplashActivityTV() {
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(SplashActivityTV::class.java.name, start())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletReachesSplashActivityTV() = assertEquals(SplashActivityTV::class.java.name, start())
}
