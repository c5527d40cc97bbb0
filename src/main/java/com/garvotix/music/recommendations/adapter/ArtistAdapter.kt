/*
 * Lists artists in a RecyclerView between a fixed header row and a fixed footer row, and marks
 * each artist as selected when its id is in itemsSelected. Position 0 is the header, the last
 * position is the footer, and each position in between maps to items[position - 1]. The artist
 * icon size is measured once, when the adapter is built, from the injected Context wrapped in the
 * light app theme. Every ArtistHolder is then created with that size and the click listener.
 */
package com.garvotix.music.recommendations.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.recommendations.holder.ArtistHolder
import com.garvotix.music.recommendations.holder.SelectGenresFooterHolder
import com.garvotix.music.recommendations.holder.SelectGenresHeaderHolder

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ArtistAdapter(
    val listener: (id: Int) -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    /**
     * This is resolved lazily through Koin, and artistIconSize reads it during construction, so a
     * Context must already be registered in Koin when the adapter is created.
     */
    private val context by inject<Context>()

    var items: ArrayList<People> = ArrayList()
    var itemsSelected: ArrayList<Int> = ArrayList()

    /**
     * This is measured against artist_icon_container inside item_artist; the pair's first and
     * second are passed to ArtistHolder in that order.
     */
    val artistIconSize = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
        R.layout.item_artist,
        R.id.artist_icon_container
    )

    /**
     * With 3 artists the count is 5. With no artists it is 2, so the header and footer always
     * show.
     */
    override fun getItemCount() = items.size + 2 // + header + footer

    /**
     * The branches are checked in order. Because itemCount is at least 2, position 0 never equals
     * itemCount - 1; for example, with 3 items position 4 is the footer and positions 1 to 3 are
     * items.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> TYPE_HEADER
        itemCount - 1 -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        TYPE_HEADER -> SelectGenresHeaderHolder(parent)
        TYPE_ITEM -> ArtistHolder(parent, listener, artistIconSize.first, artistIconSize.second)
        TYPE_FOOTER -> SelectGenresFooterHolder(parent)
        else -> throw IllegalArgumentException("Unknown viewType ($viewType)")
    }

    /**
     * position - 1 skips the header, and the selected flag is a linear search of itemsSelected;
     * footer holders get no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is ArtistHolder -> holder.bindData(items[position - 1], itemsSelected.contains(items[position - 1].id))
        is SelectGenresHeaderHolder -> holder.bindData(true)
        else -> Unit
    }

}
