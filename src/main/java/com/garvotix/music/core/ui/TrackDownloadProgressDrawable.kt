/*
 * Draws a stroked arc whose sweep follows a stored progress value; setProgress stores the value
 * and invalidates so the host redraws.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.garvotix.music.R
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ThemeUtils

/**
 * A ring that fills clockwise from the top with the download progress (0..100) in the accent
 * colour.
 */
class TrackDownloadProgressDrawable(context: Context) : Drawable() {

    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = Dimens.dpToPx(context, 2).toFloat()
        color = ThemeUtils().getColor(context, R.attr.colorAccent)
    }
    private val oval = RectF()

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // The stroke is centred on the arc's path, so insetting the oval by half the stroke width
        // keeps the ring inside the bounds.
        val inset = paint.strokeWidth / 2
        oval.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        // Starts at -90 degrees, the top, and sweeps 3.6 degrees per unit: 25 gives 90 degrees,
        // 100 a full circle.
        canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Translucent, since only the ring is painted over the bounds.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
