/*
 * Switches the suggest screen between its authorized and unauthorized layouts each time the
 * observed Boolean changes, looking up each view through FragmentSuggest.requireView.
 */
package com.garvotix.music.search.ui

import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import com.garvotix.music.R

internal class AuthStateObserver<T>(private val suggest: FragmentSuggest) : Observer<Boolean?> {

    override fun onChanged(it: Boolean?) {
        // Only an explicit true counts as authorized, so both false and null take the else branch
        // and show the only_for_authorized group.
        if (it == true) {
            // requireView throws when the fragment has no view, so this observer must only fire
            // while the view exists.
            suggest.requireView().findViewById<Group>(R.id.only_for_authorized).isVisible = false
            suggest.requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).isVisible = true
            suggest.requireView().findViewById<ImageView>(R.id.loupe_large_imageview).isVisible = true
            // The keyboard is only requested when the fragment is visible, and after a 300 ms
            // delay. The posted task is cancelled in the fragment's onPause.
            if (suggest.isVisible) {
                suggest.keyboardHandler.postDelayed({
                    suggest.showKeyboardIfNeed()
                }, 300)
            }
        } else {
            suggest.requireView().findViewById<Group>(R.id.only_for_authorized).isVisible = true
            suggest.requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).isVisible = false
            suggest.requireView().findViewById<ImageView>(R.id.loupe_large_imageview).isVisible = false
        }
    }
}
