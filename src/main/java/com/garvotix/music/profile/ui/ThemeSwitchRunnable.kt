/*
 * Recreates the fragment's activity; when the fragment is detached, activity is null and nothing
 * happens.
 */
package com.garvotix.music.profile.ui

/**
 * Runs after the theme switch: recreates the activity so the newly stored theme applies.
 */
class ThemeSwitchRunnable(private val fragment: FragmentUserProfile) : Runnable {

    override fun run() {
        fragment.activity?.recreate()
    }
}
