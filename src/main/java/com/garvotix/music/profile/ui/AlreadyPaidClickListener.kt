/*
 * Dismisses the dialog handed to its constructor on any click, whichever view fired it.
 */
package com.garvotix.music.profile.ui

import android.app.AlertDialog
import android.view.View

/**
 * "Already paid" in the cannot-renew dialog: closes the dialog.
 */
class AlreadyPaidClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
