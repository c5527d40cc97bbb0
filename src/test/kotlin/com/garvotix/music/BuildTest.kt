package com.garvotix.music

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun resourceTableLoads() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(BuildConfig.APPNAME, context.getString(R.string.app_name))
    }
}
