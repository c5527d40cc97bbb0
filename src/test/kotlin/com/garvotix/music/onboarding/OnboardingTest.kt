/*
 * Checks the ways out of ActivityOnboarding when ActivityMain opens it on a first start, without
 * running background work. The tests cover reaching the last of its five pages and tapping start
 * listening, pressing back, and the close cross. They use AppDriver's until and pass directly.
 * Prefs is fetched through Koin on each access, so it is always the current application's
 * instance.
 */
package com.garvotix.music.onboarding

import androidx.viewpager.widget.ViewPager
import com.garvotix.music.AppDriver
import com.garvotix.music.TestServer
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.onboarding.ui.ActivityOnboarding
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** Onboarding as ActivityMain opens it on a first start. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val prefs get() = KoinJavaComponent.get(Prefs::class.java)

    private fun launch(): AppDriver {
        TestServer.server
        // launch fails the test at once unless onboarding becomes the current activity.
        return AppDriver().also { app -> assertTrue(app.until { app.current is ActivityOnboarding }) }
    }

    @Test
    fun lastDotAndStartListeningFinishItOnce() {
        val app = launch()
        val dots = app.find("tab_dots") as TabLayout
        assertEquals(5, dots.tabCount)
        dots.getTabAt(4)!!.select()
        app.pass(1000)
        assertEquals(4, (app.find("view_pager") as ViewPager).currentItem)
        // The flag is already set on reaching the last page, before start listening is tapped.
        assertTrue(prefs.onboardingPassed)
        assertTrue(app.click("start_listening_button"))
        assertTrue(app.until { app.current is ActivityMain })
        // A second launch must go straight to ActivityMain and still be there after 2 s, so
        // onboarding is shown only once.
        val again = AppDriver()
        assertTrue(again.until { again.current is ActivityMain })
        again.pass(2000)
        assertTrue(again.current is ActivityMain)
    }

    @Test
    fun backLeavesItUnpassedAndCloseMarksItPassed() {
        val app = launch()
        app.current.onBackPressed()
        assertTrue(app.until { app.current is ActivityMain })
        // Back leaves the flag unset, which is why the next launch shows onboarding again.
        assertFalse(prefs.onboardingPassed)
        val again = launch()
        assertTrue(again.click("cross_button"))
        assertTrue(again.until { again.current is ActivityMain })
        assertTrue(prefs.onboardingPassed)
    }
}
