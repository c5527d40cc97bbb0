/*
 * Shows selections as large cards, each SelectionLargeHolder sized from a cover measured once at
 * construction from the large selection layout under the light theme. Binding just assigns the
 * entry to the holder's selection property.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionLargeHolder
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionAdapter : RecyclerView.Adapter<SelectionLargeHolder>(), KoinComponent {

    private val context: Context by inject()

    /**
     * Callers fill this list directly; the adapter sends no change notification itself, so whoever
     * edits the list must notify afterwards.
     */
    val items = mutableListOf<Selection>()

    private var coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
        R.layout.item_selection_large,
        R.id.selection_cover_imageview
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SelectionLargeHolder(parent, coverViewSize.first, coverViewSize.second)

    override fun onBindViewHolder(holder: SelectionLargeHolder, position: Int) {
        holder.selection = items[position]
    }

    override fun getItemCount() = items.size
}
