/*
 * Plugs Track objects into a MultiAdapter as large player rows, building holders with the cover
 * size given at construction and no callback. It accepts any object that is a Track and binds it
 * by setting the track. It gives each item one span and reports items as clickable and selectable,
 * while addData and onItemClick do nothing.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup

import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.TrackLargeInPlayerHolder

open class TrackLargeInPlayerMultiAdapter(
    private var trackCoverWidth: Int,
    private var trackCoverHeight: Int) : MultiAdapter.Adapter<TrackLargeInPlayerHolder, Track> {

    override fun isAdapterForObject(o: Any): Boolean {
        return o is Track
    }

    override fun createViewHolder(parent: ViewGroup): TrackLargeInPlayerHolder {
        return TrackLargeInPlayerHolder(parent, null, trackCoverWidth, trackCoverHeight)
    }

    override fun bindViewHolder(holder: TrackLargeInPlayerHolder, track: Track) {
        holder.setTrack(track)
    }


    override fun addData(`object`: Track) {
    }

    override fun getSpanSize(`object`: Track, spanCount: Int): Int {
        return 1
    }

    override fun isClickable(`object`: Track): Boolean {
        return true
    }

    override fun isSelectableInSelectMode(): Boolean {
        return true
    }

    override fun onItemClick(`object`: Track) {
    }
}
