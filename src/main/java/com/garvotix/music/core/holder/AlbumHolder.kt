/*
 * Binds an album to a large list row. BaseAlbumHolder.setAlbum stores the album and triggers
 * updateData, which loads the cover and fills in the name, the joined artist names and a
 * track-count label. Both the row and its menu button start playback of the album through
 * Navigation. hideMenuButton lets the adapter remove the menu button, and nothing in this class
 * sets it visible again, so a recycled holder keeps it hidden.
 */
package com.garvotix.music.core.holder

import android.text.TextUtils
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

/**
 * The class is open and keeps parent, because parent's context is needed later to read the
 * track-label strings.
 */
open class AlbumHolder(private val parent: ViewGroup, private val coverWidth: Int, private val coverHeight: Int) :
        BaseAlbumHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_album_large, parent, false)), KoinComponent {

    internal val navigation : Navigation by inject()
    private val prefs : Prefs by inject()

    private val coverImageView: ImageView = itemView.findViewById(R.id.album_cover)
    private val titleTextView: TextView = itemView.findViewById(androidx.media.R.id.title)
    private val artistTextView: TextView = itemView.findViewById(R.id.artist)
    private val tracksCountTextView: TextView = itemView.findViewById(R.id.tracks_count)
    private val menuButton: ImageView = itemView.findViewById(R.id.menu_button)

    override fun updateData() {
        // With a null album nothing is rebound, and the views keep their previous content and
        // click listeners.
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
            artistTextView.text = TextUtils.join(", ", album.peoples?.map { it.name } ?: listOf<String>())
            // The count comes from trackIds and is 0 when that list is null. Utils.skl receives
            // the count, the current language and three track-label strings, and its result
            // becomes the label text.
            tracksCountTextView.text = Utils.skl(
                album.trackIds?.size?:0,
                prefs.language,
                parent.context.getString(R.string.tracks_1),
                parent.context.getString(R.string.tracks_2),
                parent.context.getString(R.string.tracks_0),
                true
            )

            itemView.setOnClickListener {
                navigation.playAlbum(album.id)
            }

            menuButton.setOnClickListener {
                navigation.playAlbum(album.id)
            }
        }
    }

    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
