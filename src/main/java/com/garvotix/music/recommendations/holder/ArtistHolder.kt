/*
 * Binds an artist (People) to the item_artist row. It sets the name, loads the cover at the given
 * size using the offline flag from Prefs, and shows a like mark only while the artist is selected.
 * A tap passes the artist id to listener, and the Boolean it returns becomes the new selection
 * state, so the caller rather than the holder decides whether a tap selects or clears.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ArtistHolder(parent: ViewGroup, val listener: (artistId: Int) -> Boolean, private val imageWidth: Int, private val imageHeight: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_artist, parent, false)), KoinComponent {

    private val prefs: Prefs by inject()

    private val artistIcon = itemView.findViewById<ImageView>(R.id.artist_icon)
    private val artistLikeIcon = itemView.findViewById<ImageView>(R.id.artist_liked)
    private val title = itemView.findViewById<TextView>(R.id.artist_title)
    private val genreItem = itemView.findViewById<ConstraintLayout>(R.id.artist_item)

    private var isSelected = false

    fun bindData(obj: Any, selected: Boolean) {
        val artist = obj as People
        title.text = artist.name
        this.isSelected = selected
        changeSelection()
        ImageManager.setImage(artist.cover, artistIcon, imageWidth, imageHeight, ResizeType.resize, R.drawable.artist_cover_85, false, true, prefs.isOffline)
        // The listener is set again on every bind, so a recycled holder reports the artist it now
        // shows.
        genreItem.setOnClickListener {
            this.isSelected = listener.invoke(artist.id)
            changeSelection()
        }
    }

    /**
     * Uses GONE, so the mark takes no space while the artist is unselected.
     */
    private fun changeSelection() {
        artistLikeIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

}
