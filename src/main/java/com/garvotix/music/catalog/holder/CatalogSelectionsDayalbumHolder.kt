/*
 * Binds a Selection into a horizontally paged carousel, where each page stacks up to three track
 * rows in a LinearLayout. DayalbumAdapter turns the selection's track list into pages, and
 * DayalbumPageHolder fills each page with row holders. The rows come from a pool kept by
 * getTrackHolder, which reuses any row whose view is detached. Tapping a row asks playerHelper to
 * play the whole selection from that track. setSelection must run before the carousel binds,
 * because the adapter reads the lateinit selection.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.TrackLargeHolder
import com.garvotix.music.core.holder.TrackLargeInCarouselHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.yarolegovich.discretescrollview.DiscreteScrollView

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class CatalogSelectionsDayalbumHolder(
        parent: ViewGroup
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_dayalbum, parent, false)), KoinComponent {

	private val context: Context by inject()
	private val navigation: Navigation by inject()
	private val prefs: Prefs by inject()
	internal val playerHelper: PlayerHelper by inject()

	/**
	 * Read by the adapter in onBindViewHolder and getItemCount, so it has to be set by
	 * setSelection before any page binds.
	 */
	private lateinit var selection: Selection

	private val recycler: DiscreteScrollView = itemView.findViewById(R.id.recycler)
	private val dayalbumAdapter = DayalbumAdapter()

	/**
	 * Pool of row holders shared by every page; it grows when no free holder exists and is never
	 * trimmed.
	 */
	private val trackHolders = arrayListOf<TrackLargeHolder>()
	/**
	 * Measured once from the cover view in item_track_large, then passed as width and height to
	 * each new carousel row holder.
	 */
	private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(parent.context, R.layout.item_track_large, R.id.cover)

	fun setSelection(selection: Selection) {
		this.selection = selection

		recycler.adapter = dayalbumAdapter
		// Rebuilds the pages for the new selection, and scrolling back to 0 stops a reused holder
		// from showing the previous selection's page position.
		dayalbumAdapter.notifyDataSetChanged()
		recycler.scrollToPosition(0)

		itemView.findViewById<TextView>(R.id.title).text = selection.title
	}

	// Reuses a holder whose view is currently detached, otherwise creates a new one
	private fun getTrackHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback): TrackLargeHolder {
		// A holder is free once its view has no parent, which happens after setTracks calls
		// removeAllViews. Its callback is replaced so taps go to the current page's handler.
		trackHolders.forEach { holder ->
			if (holder.itemView.parent == null) {
				holder.callback = callback
				return holder
			}
		}

		val holder = TrackLargeInCarouselHolder(parent, callback, coverViewSize.first, coverViewSize.second)
		trackHolders.add(holder)
		return holder
	}

	inner class DayalbumPageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_tracks_page, parent, false)) {
		var tracksLayout: LinearLayout = itemView.findViewById(R.id.tracks)

		fun setTracks(tracks: List<Track>) {
			// Detaching the old rows first lets getTrackHolder reuse them for the tracks added
			// below.
			tracksLayout.removeAllViews()
			if (prefs.getTheme() == "light") {
				tracksLayout.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.list_divider_light)
			} else {
				tracksLayout.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.list_divider_dark)
			}
			tracks.forEach { track ->
				val holder = getTrackHolder(tracksLayout, object : BaseTrackHolder.Callback {
					override fun playTrack(track: Track) {
						// The index is taken over the full track list, so playback starts at the
						// track's place in the whole selection, not within the page. If a track
						// appears twice, indexOf returns the first occurrence.
						playerHelper.playSelection(selection, selection.tracks, selection.tracks.indexOf(track))
					}
				})
				holder.setTrack(track)
				tracksLayout.addView(holder.itemView)
			}
		}

	}

	// Splits the selection's tracks into pages of pageSize tracks each
	private inner class DayalbumAdapter : RecyclerView.Adapter<DayalbumPageHolder>() {
		private val pageSize = 3

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayalbumPageHolder {
			return DayalbumPageHolder(parent)
		}

		override fun onBindViewHolder(holder: DayalbumPageHolder, position: Int) {
			val tracks = selection.tracks
			// With 7 tracks, position 2 gives subList(6, min(9, 7)) = subList(6, 7), so the last
			// page holds one track.
			holder.setTracks(tracks.subList(position * pageSize, Math.min((position + 1) * pageSize, tracks.size)))
		}

		override fun getItemCount(): Int {
			// Ceiling division: 7 tracks give 2 + 1 = 3 pages, 6 tracks give 2, and 0 tracks give
			// no pages.
			return selection.tracks.size / pageSize + if (selection.tracks.size % pageSize == 0) 0 else 1
		}

	}
}
