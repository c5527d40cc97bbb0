/*
 * RecyclerView row base for a Station with an optional play callback that can be replaced later
 * through setCallback. setStation stores the station, then runs updateData followed by
 * updateDownload; updateLike and updateCanPlay are left for callers to trigger on their own.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Station

abstract class BaseStationHolder(view: View, callback: Callback?) :
    RecyclerView.ViewHolder(view) {

    internal var station: Station? = null

    private var callback: Callback? = callback

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Only this setter refreshes the row; assigning station directly skips both updates.
     */
    fun setStation(station: Station) {
        this.station = station
        updateData()
        updateDownload()
    }

    abstract fun updateData()

    abstract fun updateLike(isLiked: Boolean)

    abstract fun updateDownload()

    abstract fun updateCanPlay()

    interface Callback {
        fun playStation(station: Station)
    }
}
