/*
 * RecyclerView row base: assigning playlist, even null, stores it and then immediately calls the
 * subclass's updateData to redraw.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Playlist

abstract class BasePlaylistHolder(view: View) : RecyclerView.ViewHolder(view) {

    var playlist: Playlist? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()

}
