/*
 * Binds a track to a small row showing its cover and name, where tapping the row asks the callback
 * to play the track. The cover loads through ImageManager with the injected prefs' offline flag.
 * Rows fade when the track cannot play now. Download and like updates do nothing here.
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
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TrackSmallHolder(parent: ViewGroup,
                       callback: Callback,
                       private val coverWidth: Int,
                       private val coverHeight: Int) :

    BaseTrackHolder(LayoutInflater.from(parent.context).
        inflate(R.layout.item_track_small, parent, false), callback), KoinComponent
{

    private val prefs: Prefs by inject()

    private val coverImageView = itemView.findViewById<android.view.View>(R.id.small_item_imageview) as ImageView
    private val nameTextView = itemView.findViewById<android.view.View>(R.id.small_item_textview) as TextView

    override fun updateData() {
        ImageManager.setImage(track.cover, coverImageView, coverWidth, coverHeight,
            ResizeType.resize, R.drawable.track_cover_60, false, false, prefs.isOffline)
        nameTextView.text = track.name
        // The listener reads track when tapped, so it plays whatever track is bound then; a null
        // callback makes the tap do nothing.
        itemView.setOnClickListener { callback?.playTrack(track) }
    }

    override fun updateCanPlay() {
        // Unplayable tracks drop to 35 percent opacity, and playable ones are restored to full.
        itemView.alpha = if (track.canPlayNow()) 1f else 0.35f
    }

    override fun updateDownload() {}

    override fun updateLike(isLiked: Boolean) {}

}
