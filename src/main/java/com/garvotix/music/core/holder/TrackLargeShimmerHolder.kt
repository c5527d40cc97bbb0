/*
 * Inflates a placeholder track row and starts its shimmer as soon as the holder is built.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.facebook.shimmer.ShimmerFrameLayout

class TrackLargeShimmerHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).
        inflate(R.layout.item_track_large_shimmer, parent, false))
{

    /**
     * May be called again after binding, because the check below skips layouts already shimmering.
     */
    fun startAnimation() {
        val layout = itemView as ShimmerFrameLayout
        if (!layout.isShimmerStarted)
            layout.startShimmer()
    }

    init {
        startAnimation()
    }

}
