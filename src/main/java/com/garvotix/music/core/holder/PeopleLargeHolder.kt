/*
 * Large artist row that fills the cover, the name and a combined album and track count from
 * getPeople(), then connects row and menu taps to Navigation. The cover is loaded at the size
 * passed to the constructor, and the offline flag comes from Prefs. Both counts are turned into
 * text through Utils.skl with the user's language.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

open class PeopleLargeHolder(
    private val parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int) :
    BasePeopleHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_people_large, parent, false)), KoinComponent {

    private val prefs: Prefs by inject()

    internal val navigation: Navigation by inject()

    private val coverImageView: ImageView = itemView.findViewById(tj.tcell.music.R.id.cover_imageview)
    private val artistTextView: TextView = itemView.findViewById(R.id.artist)
    private val libraryTextView: TextView = itemView.findViewById(R.id.library_size)
    private val menuButton: ImageView = itemView.findViewById(R.id.menu_button)

    /**
     * Does nothing when getPeople() returns null, so a recycled row keeps the previous artist's
     * image, text and listeners.
     */
    override fun updateData() {
        val tt = getPeople()
        tt?.let {
            ImageManager.setImage(it.cover, coverImageView, coverWidth, coverHeight,
                ResizeType.resize, R.drawable.artist_cover_85,
                false, true,
                prefs.isOffline())
            artistTextView.text = tt.name
            val skl1 = parent.context.getString(R.string.tracks_1)
            val skl2 = parent.context.getString(R.string.tracks_2)
            val skle = parent.context.getString(R.string.tracks_0)
            val skl3 = parent.context.getString(R.string.album_1)
            val skl4 = parent.context.getString(R.string.album_2)
            val skle2 = parent.context.getString(R.string.album_0)
            // Each count goes through Utils.skl with its three resource variants (_1, _2, _0) and
            // the language; the album part comes first in the joined label.
            val first = Utils.skl(tt.albumsCount, prefs.language, skl3, skl4, skle2, true)
            val second = Utils.skl(tt.trackCount, prefs.language, skl1, skl2, skle, true)
            libraryTextView.text = "$first, $second"
            // The listeners capture this bind's artist, so they are set again on every bind
            // instead of once.
            itemView.setOnClickListener { navigation.showPeople(tt) }
            if (getPeople() != null) {
                menuButton.setOnClickListener { navigation.showPeopleMenu(tt, false) }
            }
        }
    }

    /**
     * Hides the button only; updateData still attaches its click listener.
     */
    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
