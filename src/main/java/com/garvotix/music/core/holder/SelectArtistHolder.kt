/*
 * Shows one artist in a small list row: the row's image view gets the artist cover, loaded by
 * ImageManager at 40 by 40 with a fallback drawable and the offline flag from Prefs, and the text
 * view gets the artist name.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectArtistHolder(private val view: View) : RecyclerView.ViewHolder(view), KoinComponent {
    private val context: Context by inject()
    /**
     * Resolved lazily through Koin and read again on every bind, so each row follows the current
     * offline state.
     */
    private val prefs: Prefs by inject()

    /**
     * Both views are looked up by id on each call, and the name is always overwritten, so a
     * recycled row keeps no text from the artist bound before it.
     */
    fun setArtist(artist: People) {
        val iconImageView = view.findViewById<ImageView>(R.id.small_item_imageview)
        ImageManager.setImage(
            artist.cover, iconImageView, 40, 40, ResizeType.resize,
            R.drawable.artist_cover_85, false, true, prefs.isOffline
        )
        val nameTextView = view.findViewById<TextView>(R.id.small_item_textview)
        nameTextView.text = artist.name
    }
}
