package com.garvotix.music.core.holder

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvotix.music.core.util.Dimens

/**
 * Large track holder for lists that moves the cover 20dp from the left by editing its
 * ConstraintLayout params after the base layout is inflated.
 */
open class TrackLargeInListHolder(parent: ViewGroup, callback: Callback?, coverWidth: Int, covetHeight : Int) : TrackLargeHolder(parent, callback, coverWidth, covetHeight) {

    init {
        val params = cover.layoutParams as ConstraintLayout.LayoutParams
        params.leftMargin = Dimens.dpToPx(parent.context, 20)
        cover.layoutParams = params
    }
}
