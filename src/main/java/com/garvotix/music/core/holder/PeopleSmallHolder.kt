/*
 * Compact artist row that reuses the small track layout. It binds the cover and name from
 * getPeople() and, on tap, runs the optional clicked hook before opening the artist through
 * Navigation.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleSmallHolder(parent: ViewGroup, private val imageWidth: Int, private val imageHeight: Int) :
    BasePeopleHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_track_small, parent, false)
    ), KoinComponent {

    /**
     * Read when the tap happens, so it can be set after binding; it runs before navigation starts.
     */
    var clicked: (() -> Unit)? = null

    internal val navigation: Navigation by inject()
    private val prefs: Prefs by inject()

    private val coverImageView: ImageView = itemView.findViewById(R.id.small_item_imageview)
    private val artistTextView: TextView = itemView.findViewById(R.id.small_item_textview)

    /**
     * Skips everything when there is no artist, leaving the earlier content and listener in place.
     */
    override fun updateData() {
        val tt = getPeople()
        tt?.let {
            ImageManager.setImage(it.cover, coverImageView, imageWidth, imageHeight,
                ResizeType.resize, R.drawable.artist_cover_85,
                false, true,
                prefs.isOffline())

            artistTextView.text = it.name
            itemView.setOnClickListener { _ ->
                clicked?.invoke()
                navigation.showPeople(it)
            }
        }
    }
}
