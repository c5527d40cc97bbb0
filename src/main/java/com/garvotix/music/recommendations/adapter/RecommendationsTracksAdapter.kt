/*
 * Splits a showcase's track list into pages of pageSize tracks, one RecyclerView item per page,
 * each bound to a RecommendationsTracksPageHolder. Binding the last page asks for more with a
 * GIVE_ME_MORE local broadcast carrying the slug, the next page number and the categoryId. The
 * reply comes back through addData, which merges it and notifies the grown pages. setData must
 * come first, since it installs the showcase and resets the page counters that gate requests.
 */
package com.garvotix.music.recommendations.adapter

import android.content.Intent
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsTracksPageHolder
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsTracksAdapter : RecyclerView.Adapter<RecommendationsTracksPageHolder>(), KoinComponent {

    private val bm: LocalBroadcastManager by inject()

    private var showCase: ShowCase? = null
    /**
     * A request is only sent while the requested and received counters are equal, so at most one
     * is outstanding at a time.
     */
    private var showCasePageRequested = 0 // starting from 1
    private var showCasePageReceived = 0 // starting from 1
    private val pageSize = 3
    private var noMoreTracks = false

    /**
     * Rounds up, so 7 tracks give 7 / 3 = 2 full pages plus 1 partial, for 3 items, and no
     * showcase gives 0.
     */
    override fun getItemCount(): Int = showCase?.let { it.tracks.size / pageSize + if (it.tracks.size % pageSize != 0) 1 else 0 } ?: 0

    override fun onBindViewHolder(holder: RecommendationsTracksPageHolder, position: Int) {
        showCase?.let {
            // True when at most pageSize tracks remain from this position: with 7 tracks, position
            // 2 leaves 7 - 6 = 1 and is last, while position 1 leaves 4 and is not.
            val isLast = it.tracks.size - position * pageSize <= pageSize
            if (isLast && !noMoreTracks && showCasePageRequested == showCasePageReceived) {
                showCasePageRequested++
                val intent = Intent(VmFragmentRecommendations.GIVE_ME_MORE)
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, it.slug)
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_PAGE, showCasePageRequested)
                intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_GENRE, it.categoryId)
                bm.sendBroadcast(intent)
            }
            holder.bindData(it.tracks, ArrayList(it.tracks.subList(position * pageSize, if (isLast) it.tracks.size else position * pageSize + pageSize)), isLast)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationsTracksPageHolder {
        return RecommendationsTracksPageHolder(parent)
    }

    fun setData(other: ShowCase?) {
        this.showCase = other
        this.showCasePageRequested = 1
        this.showCasePageReceived = 1
        // A showcase reporting no pages never requests more, and a null showcase leaves the flag
        // false.
        noMoreTracks = other != null && other.pages <= 0
        notifyDataSetChanged()
    }

    fun addData(other: ShowCaseData) {
        val prevCount = showCase?.let { if (it.tracks == null) 0 else it.tracks.size } ?: 0
        other.showCase?.let { showCase?.mergeUnique(it) }
        val nextCount = showCase?.let { if (it.tracks == null) 0 else it.tracks.size } ?: 0
        var prevPageCount = prevCount / pageSize
        if (prevCount % pageSize > 0) prevPageCount += 1
        var nextPageCount = nextCount / pageSize
        if (nextCount % pageSize > 0) nextPageCount += 1
        // For example, growing from 7 tracks (3 pages) to 10 (4 pages) refreshes index 2, which is
        // no longer last, and inserts 1 page at index 3. If the page count does not grow, requests
        // stop.
        notifyItemChanged(prevPageCount - 1)
        if (nextPageCount != prevPageCount) {
            notifyItemRangeInserted(prevPageCount, nextPageCount - prevPageCount)
        } else {
            noMoreTracks = true
        }
        // Brings the counters level again, which lets the next last-page bind send a request.
        showCasePageReceived++
    }

}
