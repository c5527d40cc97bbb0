/*
 * Plugs Station items into MultiAdapter as large holders sized by the constructor's width and
 * height. Items are matched by type, always span one column, and are clickable and selectable in
 * select mode. Clicks and addData do nothing here, and the class is open to subclasses.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.holder.StationLargeHolder

open class StationLargeMultiAdapter(width: Int, height: Int) : MultiAdapter.Adapter<StationLargeHolder, Station> {
    private var trackCoverWidth = width
    private var trackCoverHeight = height

    override fun isAdapterForObject(`object`: Any) = `object` is Station

    override fun createViewHolder(parent: ViewGroup) = StationLargeHolder(parent, null, trackCoverWidth, trackCoverHeight)

    override fun isSelectableInSelectMode() = true

    override fun bindViewHolder(holder: StationLargeHolder, track: Station) {
        holder.station = track
    }

    override fun onItemClick(`object`: Station) {
    }

    override fun addData(`object`: Station) {
    }

    override fun isClickable(`object`: Station) = true

    override fun getSpanSize(`object`: Station, spanCount: Int) = 1
}
