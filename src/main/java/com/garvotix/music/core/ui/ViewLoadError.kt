/*
 * Inflates an error layout into itself and wires its retry button to a listener the owner sets;
 * refresh picks the message text from a connection mode.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.garvotix.music.R
import com.garvotix.music.core.vm.VmNoInternet

/**
 * The "could not load" screen: a message that follows the connection mode and a retry button.
 * Visibility is the owner's: show() and hide().
 */
class ViewLoadError @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val message: TextView
    /**
     * Read at click time, so a listener set after construction still applies; until one is set, a
     * click does nothing.
     */
    private var retryClicked: (() -> Unit)? = null

    init {
        // attachToRoot true makes the layout's views children of this FrameLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_load_error, this, true)
        message = findViewById(R.id.load_error_message)
        findViewById<View>(R.id.load_error_retry).setOnClickListener { retryClicked?.invoke() }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun setRetryClickListener(listener: () -> Unit) {
        retryClicked = listener
    }

    fun refresh(mode: VmNoInternet.ConnectionMode) {
        message.setText(when (mode) {
            VmNoInternet.ConnectionMode.NO_INTERNET -> R.string.label_no_internet
            VmNoInternet.ConnectionMode.OFFLINE_MODE -> R.string.label_offline_mode
            // Connected means the failure had another cause, so the generic load error shows.
            VmNoInternet.ConnectionMode.CONNECTED -> R.string.load_error
        })
    }
}
