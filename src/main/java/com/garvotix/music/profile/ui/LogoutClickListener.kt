/*
 * Forwards the click to logout on the view model the profile fragment exposes.
 */
package com.garvotix.music.profile.ui

import android.view.View

/**
 * The profile's logout row: signs the user out through the profile view model.
 */
class LogoutClickListener(private val fragment: FragmentUserProfile) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.vm.logout()
    }
}
