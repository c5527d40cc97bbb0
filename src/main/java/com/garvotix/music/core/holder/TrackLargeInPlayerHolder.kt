/*
 * Adapts the large track row for use inside the player by giving the cover a 20 dp left margin and
 * hiding the download button, download progress image and menu button that the base holder binds.
 */
package com.garvotix.music.core.holder

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvotix.music.core.util.Dimens

open class TrackLargeInPlayerHolder(parent: ViewGroup,
                                    callback: Callback?,
                                    coverWidth: Int,
                                    coverHeight: Int) :

    TrackLargeHolder(parent, callback, coverWidth, coverHeight)
{

    init {
        (cover.layoutParams as ConstraintLayout.LayoutParams).let { params ->
            params.leftMargin = Dimens.dpToPx(parent.context, 20)
            cover.layoutParams = params
        }
        downloadButton.visibility = View.GONE
        downloadProgressImage.visibility = View.GONE
        menuButton.visibility = View.GONE
    }

}
