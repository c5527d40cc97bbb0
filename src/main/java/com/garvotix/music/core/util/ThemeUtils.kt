/*
 * Looks up a theme attribute on the given Context, following references, and returns its resolved
 * color data or the resource id behind it.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.util.TypedValue

class ThemeUtils {
    fun getColor(context: Context, attrId: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attrId, typedValue, true)
        // An undefined attribute leaves the fresh TypedValue untouched, so 0 comes back.
        return typedValue.data
    }

    fun getDrawable(context: Context, attrId: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attrId, typedValue, true)
        return typedValue.resourceId
    }
}
