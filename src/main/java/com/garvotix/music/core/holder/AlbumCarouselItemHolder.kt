/*
 * Binds an album to a small carousel card. BaseAlbumHolder.setAlbum stores the album and runs
 * updateData, which loads the cover at the given size and fills in the title and artists. It also
 * makes both the card and its play icon start that album through Navigation. The play icon and the
 * preparing spinner are set to GONE at construction and again after every bind. Koin resolves the
 * injected collaborators lazily, the first time each one is read.
 */
package com.garvotix.music.core.holder

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AlbumCarouselItemHolder(parent: ViewGroup, private val coverWidth: Int, private val coverHeight: Int) :
        BaseAlbumHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recommendations_albums_small_page, parent, false)), KoinComponent {

    internal val navigation: Navigation by inject()
    private val prefs: Prefs by inject()
    private val playerController: PlayerController by inject()

    private val coverImageView: ImageView = itemView.findViewById(R.id.item_recommendations_album_small_cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.item_recommendations_album_small_title)
    private val artistTextView: TextView = itemView.findViewById(R.id.item_recommendations_album_small_singer)
    private val playImageView: ImageView = itemView.findViewById(R.id.album_play_button)

    private val playProgress: ProgressBar = itemView.findViewById(tj.tcell.music.R.id.player_preparing_progress)

    /**
     * Runs after the property initialisers above, so both views are already looked up when they
     * are hidden.
     */
    init {
        updateIsPlaying()
    }

    override fun updateData() {
        // A null album skips the whole block, so a recycled holder keeps the cover, text and
        // listeners from its previous bind.
        getAlbum()?.let { album ->
            ImageManager.setImage(
                album.cover,
                coverImageView,
                coverWidth,
                coverHeight,
                ResizeType.resize,
                R.drawable.ic_album_cover_140,
                true,
                false,
                prefs.isOffline
            )
            titleTextView.text = album.name
            // Names are joined with a comma and a space, so people A and B give "A, B". A null
            // people list gives an empty string.
            artistTextView.text = TextUtils.join(", ", album.peoples?.map { it.name } ?: listOf<String>())

            itemView.setOnClickListener {
                navigation.playAlbum(album.id)
            }

            playImageView.setOnClickListener {
                navigation.playAlbum(album.id)
            }
            updateIsPlaying()
        }
    }

    private fun updateIsPlaying() {
        playImageView.visibility = View.GONE
        playProgress.visibility = View.GONE
    }
}
