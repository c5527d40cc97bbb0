/*
 * Base for album holders: setAlbum stores a nullable album and then calls updateData, which
 * subclasses implement and read through getAlbum.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Album

abstract class BaseAlbumHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var album: Album? = null

    fun setAlbum(album: Album?) {
        this.album = album
        updateData()
    }

    fun getAlbum(): Album? = album

    abstract fun updateData()
}
