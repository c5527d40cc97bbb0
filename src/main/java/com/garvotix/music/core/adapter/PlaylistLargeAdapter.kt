/*
 * Shows playlists as large cards, binding each PlaylistInfo's playlist and tracks into a
 * PlaylistLargeHolder sized from a cover measured once at construction. The list is private;
 * callers change it only through addItem, setItems and clear, each of which sends a change
 * notification.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.holder.PlaylistLargeHolder
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PlaylistLargeAdapter : RecyclerView.Adapter<PlaylistLargeHolder>(), KoinComponent {

    private val context: Context by inject()

    private val items = mutableListOf<PlaylistInfo>()

    private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
            ContextThemeWrapper(context, R.style.AppTheme_Light),
            R.layout.item_selection_large,
            R.id.selection_cover_imageview
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaylistLargeHolder(parent, coverViewSize.first, coverViewSize.second)

    override fun onBindViewHolder(holder: PlaylistLargeHolder, position: Int) {
        holder.setPlaylist(items[position].playlist, items[position].tracks)
    }

    override fun getItemCount() = items.size

    fun addItem(playlistInfo: PlaylistInfo) {
        items.add(playlistInfo)
        // Notifies just the new last slot: with three items, adding one makes the size 4 and
        // notifies index 3.
        notifyItemInserted(items.size - 1)
    }

    /**
     * A null list leaves the adapter empty; any other list replaces the contents.
     */
    fun setItems(playlistInfoList: List<PlaylistInfo>?) {
        items.clear()
        playlistInfoList?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun isEmpty() = items.isEmpty()
}
