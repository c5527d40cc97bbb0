/*
 * Shows albums in a RecyclerView, one AlbumHolder per list entry, with every holder given the same
 * cover dimensions. Callers fill it through setItems, which replaces all entries and triggers a
 * full rebind.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumHolder
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AlbumAdapter : RecyclerView.Adapter<AlbumHolder>(), KoinComponent {

    private val context: Context by inject()

    val items: MutableList<Album> = ArrayList()

    /**
     * Measured once during construction, so Koin must already provide a Context by then, and the
     * context delegate must stay declared above this property: an injected property read before
     * its delegate is set up would fail.
     */
    private var coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
        R.layout.item_album_large,
        R.id.album_cover
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AlbumHolder(parent, coverViewSize.first, coverViewSize.second)

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
        holder.setAlbum(items[position])
    }

    override fun getItemCount() = items.size

    /** A null list clears the adapter; any list replaces the contents. */
    fun setItems(list: List<Album>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }
}
