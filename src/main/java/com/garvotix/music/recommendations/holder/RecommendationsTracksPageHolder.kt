/*
 * A carousel page row that fills a LinearLayout with one large track view per track on the page.
 * Each track view gets a callback that plays the whole allTracks list, starting at the tapped
 * track's position, so playback can run past this page. Cover dimensions are measured once per
 * holder from the item_track_large layout and handed to every track view the holder builds.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.TrackLargeInCarouselHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.ThemeUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsTracksPageHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_recommendations_tracks_page, parent, false)), KoinComponent {
    private val themeUtils: ThemeUtils by inject()
    private val context: Context by inject()
    /**
     * This is measured once at construction and reused for every track view created on later
     * binds.
     */
    private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(parent.context, R.layout.item_track_large, R.id.cover)
    private val playerHelper: PlayerHelper by inject()

    /**
     * allTracks is the list handed to the player, and tracks is what this page shows. pageIsLast
     * only controls the right margin.
     */
    fun bindData(allTracks: ArrayList<Track>, tracks: ArrayList<Track>, pageIsLast: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.tracks).apply {
            dividerDrawable = ContextCompat.getDrawable(context, themeUtils.getDrawable(context, R.attr.list_divider))
            layoutParams = (this.layoutParams as RecyclerView.LayoutParams).apply {
                // The last page has no right margin. Every other page gets 10dp, converted to
                // pixels, which separates it from the next page.
                rightMargin = if (pageIsLast) 0 else Dimens.dpToPx(this@RecommendationsTracksPageHolder.context, 10)
            }
            // Recycled holders are rebound to different pages, so the old track views must be
            // cleared first. Without this, tracks would pile up across binds.
            removeAllViews()
            for (track in tracks) {
                addView(TrackLargeInCarouselHolder(this@RecommendationsTracksPageHolder.parent,
                        object : BaseTrackHolder.Callback {
                            override fun playTrack(track: Track) {
                                // indexOf returns the first equal track, so a duplicate starts
                                // playback at its earlier copy. A track missing from allTracks
                                // gives -1.
                                playerHelper.playGeneric(allTracks, allTracks.indexOf(track))
                            }
                        }, coverViewSize.first, coverViewSize.second).apply {
                    setTrack(track)
                }.itemView)
            }
        }
    }
}
