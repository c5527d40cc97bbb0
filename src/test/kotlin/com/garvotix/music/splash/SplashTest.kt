/*
 * Checks under Robolectric that the app opens on the splash activity, that an ActivityMain later
 * appears in the driver's activity stack, and that the splash is finishing by then.
 * TestServer.server is touched before the AppDriver is created.
 */
package com.garvotix.music.splash

import com.garvotix.music.AppDriver
import com.garvotix.music.TestServer
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.splash.ui.ActivitySplash
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun splashOpensMainOnceRemoteConfigIsFetchedAndLeaves() {
        TestServer.server
        val app = AppDriver()
        val splash = app.current
        assertTrue(splash is ActivitySplash)
        assertTrue(app.until { app.stack.any { it.get() is ActivityMain } })
        assertTrue(splash.isFinishing)
    }
}
