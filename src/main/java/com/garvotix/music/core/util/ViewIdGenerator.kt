/*
 * Returns a fresh id from View.generateViewId, for views built in code.
 */
package com.garvotix.music.core.util

import android.view.View

object ViewIdGenerator {
    @JvmStatic
    fun generateViewId(): Int = View.generateViewId()
}
