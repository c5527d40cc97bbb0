/*
 * Lists a fixed set of people, given at construction, as rows inflated from the small track item
 * layout. Tapping a row asks the injected Navigation to show that artist, passing a single-element
 * list.
 */
package com.garvotix.music.core.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.holder.SelectArtistHolder
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectArtistAdapter(
    private val people: List<People>
) : RecyclerView.Adapter<SelectArtistHolder>(), KoinComponent {

    private val nav: Navigation by inject()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectArtistHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_track_small, parent, false)
        return SelectArtistHolder(view)
    }

    override fun getItemCount() = people.size

    override fun onBindViewHolder(holder: SelectArtistHolder, position: Int) {
        holder.setArtist(people[position])
        // The listener is set on every bind, replacing the one left by the row's previous binding
        // when the holder is reused.
        holder.itemView.setOnClickListener {
            nav.showArtistFromPlayer(arrayListOf(people[position]))
        }
    }
}
