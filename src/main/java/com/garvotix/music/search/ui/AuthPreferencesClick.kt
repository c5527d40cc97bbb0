/*
 * Handles a click by running Auth.performActionForAllowPreferences, but only while Auth.isAuth()
 * returns false.
 */
package com.garvotix.music.search.ui

import android.view.View
import com.garvotix.music.core.data.legacy.Auth

internal object AuthPreferencesClick : View.OnClickListener {
    override fun onClick(v: View?) {
        if(!Auth.isAuth()) Auth.performActionForAllowPreferences()
    }
}
