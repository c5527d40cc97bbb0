/*
 * Binds an album to a large recommendation page. The two-argument setAlbum records an optional
 * track list and then defers to BaseAlbumHolder.setAlbum, which runs updateData. updateData loads
 * the cover at the page size minus the horizontal padding, sets the artist and title text, and
 * makes the play button start the album through Navigation. The play button and preparing spinner
 * are set to GONE once, in init.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AlbumLargeHolder(private val parent: ViewGroup, private val coverWidth: Int, private val coverHeight: Int) :
        BaseAlbumHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recommendations_albums_large_page, parent, false)), KoinComponent {

    /**
     * Holds the track list handed in with the album. It is replaced on every two-argument bind and
     * is null when the caller passes none.
     */
    private var tracks: ArrayList<Track>? = null
    private val prefs: Prefs by inject()
    internal val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()


    private val coverImageView: ImageView = itemView.findViewById(R.id.album_large_cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.album_large_title)
    private val artistTextView: TextView = itemView.findViewById(R.id.album_large_singer)
    private val tracksLayout: LinearLayout = itemView.findViewById(R.id.album_large_tracks)
    private val albumPlayButton: ImageView = itemView.findViewById(R.id.album_play_button)

    private val playProgress: ProgressBar = itemView.findViewById(tj.tcell.music.R.id.player_preparing_progress)

    /**
     * Runs after the view lookups above, which it needs to hide the button and spinner.
     */
    init {
        updateIsPlaying()
    }


    /**
     * This is an overload, not an override. It assigns tracks before calling the base setAlbum
     * because that call runs updateData at once. Callers using the one-argument form leave tracks
     * unchanged.
     */
    fun setAlbum(album: Album?, tracks: ArrayList<Track>?) {
        this.tracks = tracks
        super.setAlbum(album)
    }

    override fun updateData() {
        getAlbum()?.let { album ->
            val padding = itemView.paddingLeft + itemView.paddingRight
            ImageManager.setImage(
                album.cover,
                coverImageView,
                coverWidth - padding,
                coverHeight - padding,
                ResizeType.resize,
                R.drawable.ic_album_cover_375,
                true,
                false,
                prefs.isOffline
            )
            // Uses the album's own combined artist string instead of joining names here as the
            // other holders do.
            artistTextView.text = album.peoplesAsString
            titleTextView.text = album.name
            albumPlayButton.setOnClickListener {
                navigation.playAlbum(album.id)
            }
        }
    }

    private fun updateIsPlaying() {
        albumPlayButton.visibility = View.GONE
        playProgress.visibility = View.GONE
    }
}
