/*
 * Large playlist row built on BasePlaylistHolder. setPlaylist stores the tracks first, then
 * assigns playlist, whose setter calls updateData. updateData writes the title and a localized
 * track count, builds a multi-image cover from the tracks' covers, and connects row and menu taps
 * to Navigation.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.ui.MultiImageView
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PlaylistLargeHolder(
    private val parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int) :
    BasePlaylistHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist_large, parent, false)), KoinComponent {

    private val prefs: Prefs by inject()

    internal val navigation: Navigation by inject()

    private val playlistNameTextView: TextView = itemView.findViewById(R.id.playlist_name)
    private val playlistSizeTextView: TextView = itemView.findViewById(R.id.playlist_size)

    private val menuButton: View = itemView.findViewById(R.id.menu_button)

    private val coverImage = itemView.findViewById<FrameLayout>(tj.tcell.music.R.id.cover_imageview)

    /**
     * Used only for cover images; the size label reads the playlist's own tracks count instead.
     */
    private var tracks = ArrayList<Track>()

    override fun updateData() {
        val tt = playlist
        tt?.let {
            playlistNameTextView.text = it.title

            val skl1 = parent.context.getString(R.string.tracks_1)
            val skl2 = parent.context.getString(R.string.tracks_2)
            val skle = parent.context.getString(R.string.tracks_0)

            playlistSizeTextView.text = Utils.skl(it.tracks,
                prefs.language,
                skl1,
                skl2,
                skle,
                true)

            // A new MultiImageView over the cover frame is created on every bind; tracks without a
            // cover are skipped, and draw() is still called when no source was added.
            val multiImageView = MultiImageView(parent.context,
                coverImage,
                coverWidth,
                coverHeight)
            for (track in tracks) {
                track.getCover()?.let { cover -> multiImageView.addSource(cover) }
            }
            multiImageView.draw()

            itemView.setOnClickListener { navigation.showPlaylist(tt) }
            menuButton.setOnClickListener { navigation.showPlaylistMenu(tt) }
        }
    }

    /**
     * Order matters: tracks must be stored before playlist is assigned, because the inherited
     * setter runs updateData right away and that reads tracks. Assigning playlist on its own keeps
     * whatever tracks were set before.
     */
    fun setPlaylist(playlist: Playlist?, tracks: ArrayList<Track>) {
        this.tracks = tracks
        this@PlaylistLargeHolder.playlist = playlist
    }

    /**
     * Hides the button only; updateData still attaches its click listener.
     */
    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
