/*
 * Shows genre categories between a fixed header row and a fixed footer row, and flags each
 * category as selected when its id is in itemsSelected. Position 0 is the header, the last
 * position is the footer, and each position in between maps to items[position - 1]. Genre rows
 * receive only the click listener, and the header is bound with false.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.recommendations.holder.GenreHolder
import com.garvotix.music.recommendations.holder.SelectGenresFooterHolder
import com.garvotix.music.recommendations.holder.SelectGenresHeaderHolder

import org.koin.standalone.KoinComponent

class GenreAdapter(
    val listener: (id: Int) -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    var items: ArrayList<Category> = ArrayList()
    var itemsSelected: ArrayList<Int> = ArrayList()

    /**
     * The two extra rows mean an empty list still yields 2 positions, the header and the footer.
     */
    override fun getItemCount() = items.size + 2 // + header + footer

    /**
     * Example: with 4 genres, position 0 is the header, position 5 is the footer and positions 1
     * to 4 are genres.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> TYPE_HEADER
        itemCount - 1 -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        TYPE_HEADER -> SelectGenresHeaderHolder(parent)
        TYPE_ITEM -> GenreHolder(parent, listener)
        TYPE_FOOTER -> SelectGenresFooterHolder(parent)
        else -> throw IllegalArgumentException("Unknown viewType ($viewType)")
    }

    /**
     * The position is shifted by one for the header; the footer falls through to Unit and receives
     * no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is GenreHolder -> holder.bindData(items[position - 1], itemsSelected.contains(items[position - 1].id))
        is SelectGenresHeaderHolder -> holder.bindData(false)
        else -> Unit
    }

}
