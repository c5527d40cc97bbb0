/*
 * Shows people in a RecyclerView with PeopleLargeHolder rows, each given cover dimensions measured
 * once from the large people item layout under the light theme. setItems swaps the whole list and
 * requests a full rebind.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.holder.PeopleLargeHolder
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleLargeAdapter : RecyclerView.Adapter<PeopleLargeHolder>(), KoinComponent {

    val items = mutableListOf<People>()

    private val context: Context by inject()

    /**
     * Runs during construction, so Koin must supply a Context before the adapter is created, and
     * the context delegate must stay declared above this property.
     */
    private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
        R.layout.item_people_large,
        tj.tcell.music.R.id.cover_imageview
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PeopleLargeHolder(parent, coverViewSize.first, coverViewSize.second)

    override fun onBindViewHolder(holder: PeopleLargeHolder, position: Int) {
        holder.setPeople(items[position])
    }

    override fun getItemCount() = items.size

    /** A null list clears the adapter; any list replaces the contents. */
    fun setItems(list: List<People>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }
}
