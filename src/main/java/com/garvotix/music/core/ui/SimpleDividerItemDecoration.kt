/*
 * Reserves room for a divider under each RecyclerView row except the adapter's last item, and
 * paints it there.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.util.ThemeUtils

/**
 * A thin line (the theme's list_divider) below every row but the last.
 */
class SimpleDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * A theme lookup that gives 0 falls back to the light divider drawable.
     */
    private val divider = ContextCompat.getDrawable(context, ThemeUtils().getDrawable(context, R.attr.list_divider)
        .takeIf { it != 0 } ?: R.drawable.list_divider_light)!!

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The space equals the drawable's height; the last position gets none, which matches the
        // skip in onDraw.
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) outRect.bottom = divider.intrinsicHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) continue
            // Adding translationY keeps the line under a row while it animates; with bottom 200
            // and translation 12, the line is drawn from 212 down by the drawable's height,
            // between the list's paddings.
            val top = child.bottom + child.translationY.toInt()
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
