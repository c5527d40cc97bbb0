/*
 * Inflates a layout into this ConstraintLayout, pins it to all four parent edges, and forwards
 * taps to two optional callbacks. The listeners read the callbacks at click time, so they can be
 * set or replaced at any point, and a null callback makes the tap do nothing. setType fills the
 * title, subtitle and button text for one of two states.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.garvotix.music.R
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.util.ViewIdGenerator

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ViewSubStopped @JvmOverloads constructor(
        context : Context,
        attrs : AttributeSet? = null,
        defStyleAttr : Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Resolved lazily by Koin on first use in init, so Koin must be started before this view is
     * constructed.
     */
    private val themeUtils : ThemeUtils by inject()

    enum class Type {
        PAUSED,
        STOPPED
    }

    var buttonClicked : (() -> Unit)? = null
    var closeClicked : (() -> Unit)? = null

    init {
        // Not attached yet, so the view can get an id before addView, because ConstraintSet keys
        // its constraints by view id.
        val view = LayoutInflater.from(context).inflate(R.layout.view_sub_stopped, this, false)
        view.id = ViewIdGenerator.generateViewId()
        val set = ConstraintSet()
        addView(view)
        // Cloning after addView makes the set include the new child, and applyTo then writes the
        // added edge constraints back.
        set.clone(this)
        set.match(view)
        set.applyTo(this)

        findViewById<RelativeLayout>(R.id.button).setOnClickListener {
            buttonClicked?.invoke()
        }

        // This area raises the same callback as the button, so both act as one action.
        findViewById<LinearLayout>(R.id.substatus_fade).setOnClickListener {
            buttonClicked?.invoke()
        }

        findViewById<TextView>(R.id.close).setOnClickListener {
            closeClicked?.invoke()
        }

        // SRC_ATOP tints only the drawn pixels and keeps transparent areas clear.
        findViewById<ImageView>(R.id.substatus_background).setColorFilter(
                themeUtils.getColor(context, R.attr.bg_sub_paused), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Not called from init, so the texts stay as the layout defines them until a caller picks a
     * type.
     */
    fun setType(type : Type) {
        when (type) {
            Type.PAUSED -> {
                val title = findViewById<TextView>(R.id.title)
                title.text = context.getString(R.string.sub_pause_title)

                val subtitle = findViewById<TextView>(R.id.subtitle_2)
                // The format string's placeholder is filled with a fixed name.
                subtitle.text = String.format(context.getString(R.string.sub_pause_subtitle),
                        "Demo Tunes")

                val button = findViewById<TextView>(R.id.button_text)
                button.text = context.getString(R.string.sub_pause_button)
            }

            Type.STOPPED -> {
                val title = findViewById<TextView>(R.id.title)
                title.text = context.getString(R.string.sub_stop_title)

                val subtitle = findViewById<TextView>(R.id.subtitle_2)
                subtitle.text = context.getString(R.string.sub_stop_subtitle)

                val button = findViewById<TextView>(R.id.button_text)
                button.text = context.getString(R.string.sub_stop_button)
            }
        }
    }

    /**
     * Connects each edge of the view to the matching parent edge.
     */
    private fun ConstraintSet.match(view : View) {
        connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
    }

}
