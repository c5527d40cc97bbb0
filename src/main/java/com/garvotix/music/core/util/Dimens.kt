/*
 * Converts dp to whole pixels by screen density, rounding: 2 dp at density 2.625 gives 5.
 */
package com.garvotix.music.core.util

import android.content.Context
import kotlin.math.roundToInt

object Dimens {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
