/*
 * Shows one show case's albums as a looping carousel of large square covers, with the show case
 * title above it. setShowCase stores the show case and only then attaches the wrapped inner
 * adapter to the scroll view, because that adapter reads the lateinit showCase for its count and
 * bindings. Tapping a cover opens that album through navigation.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.holder.AlbumLargeHolder
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsAlbumsLargeHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_albums_large, parent, false)), KoinComponent {
    /**
     * Read by InnerAlbumLargeAdapter; touching it before the first non-null setShowCase throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var showCase: ShowCase

    internal val navigation: Navigation by inject()
    private val themeUtils: ThemeUtils by inject()
    private val context: Context by inject()
            internal val scrollView: DiscreteScrollView = itemView.findViewById(R.id.pager)
    /**
     * The inner adapter is wrapped so the carousel can keep scrolling past the last album and wrap
     * round.
     */
    internal val pagerAdapter = InfiniteScrollAdapter<AlbumLargeHolder>(InnerAlbumLargeAdapter())
    private val moreButton: View
    /**
     * Set to -1 while no show case is attached, so the first non-null show case always triggers a
     * refresh.
     */
    private var currentShowCaseHash = -1
    private var coverWidth: Int = 0

    init {

        val res = context.resources

        // Screen width minus the pager's side padding, e.g. 1080 - 48 - 48 = 984 px; it is passed
        // as both width and height, so covers are square.
        coverWidth = res.displayMetrics.widthPixels - scrollView.paddingLeft - scrollView.paddingRight

        moreButton = itemView.findViewById(R.id.more_button)
        val arrow = itemView.findViewById<ImageView>(R.id.right_arrow_image)
        arrow.setColorFilter(themeUtils.getColor(parent.context!!, R.attr.arrow_color), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * A null show case leaves the holder unchanged.
     */
    fun setShowCase(showCaseData: ShowCaseData) {
        val showCase: ShowCase? = showCaseData.showCase
        val hash = showCase?.hashCode()
        showCase?.let {
            // refresh only when a different show case is attached
            if (hash == null || currentShowCaseHash != hash) {
                this.showCase = it
                currentShowCaseHash = hash ?: -1

                // Assigning the adapter only after showCase is set keeps the adapter from reading
                // an uninitialised property.
                scrollView.adapter = pagerAdapter
                scrollView.setItemTransitionTimeMillis(100)

                val title = itemView.findViewById<TextView>(androidx.media.R.id.title)
                title.text = this.showCase.title
                // The more button stays hidden for every show case in this layout.
                moreButton.visibility = View.GONE
            }
        }
    }

    inner class InnerAlbumLargeAdapter() : RecyclerView.Adapter<AlbumLargeHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumLargeHolder {
            return AlbumLargeHolder(parent, coverWidth, coverWidth)
        }

        override fun getItemCount(): Int {
            return showCase.albums.size
        }

        override fun onBindViewHolder(holder: AlbumLargeHolder, position: Int) {
            // Positions outside the album list give null, and the holder is then bound empty.
            val item = showCase.albums.getOrNull(position)

            // Reset on every bind so a recycled holder opens its current album; a tap on an empty
            // slot does nothing.
            holder.itemView.setOnClickListener {
                item?.let { album -> navigation.showAlbum(album) }
            }

            if (item != null) {
                // tracks that cannot be found in the show case are skipped
                val tracks = showCase.tracksForAlbums[item.id]?.map { trackId -> showCase.tracks.find { track -> track.id == trackId } }
                // Keeps the album's track-id order; an album with no track mapping gets an empty
                // list.
                holder.setAlbum(item, ArrayList(tracks?.filterNotNull() ?: emptyList()))

            } else {
                holder.setAlbum(null, null)
            }
        }
    }
}
