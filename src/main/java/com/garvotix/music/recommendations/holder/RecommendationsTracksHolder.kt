/*
 * A list row that shows one show case as a carousel of track pages, with a title and an optional
 * "more" button. setShowCase is the entry point. The first page goes through reinit, which
 * rebuilds the pager only when the show case hash has changed. Later pages go through addData into
 * the same adapter. Tapping "more" sends a SHOW_MORE_RECOMMENDATIONS intent with the show case
 * slug over the local broadcast manager.
 */
package com.garvotix.music.recommendations.holder

import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.adapter.RecommendationsTracksAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.yarolegovich.discretescrollview.DiscreteScrollView

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsTracksHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_recommendations_tracks, parent, false)), KoinComponent {
    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()

    private val pager: DiscreteScrollView = itemView.findViewById(R.id.pager)
    private val pagerAdapter = RecommendationsTracksAdapter()
    private val moreButton = itemView.findViewById<View>(R.id.more_button)
    private lateinit var showCase: ShowCase
    /**
     * This is the hash of the show case last bound by reinit. A value of -1 means none has been
     * bound yet, or that addData has run since.
     */
    private var currentShowCaseHash = -1

    init {
        itemView.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(themeUtils.getColor(parent.context, R.attr.arrow_color), PorterDuff.Mode.SRC_ATOP)
    }

    // Later pages are appended; the first page (or no show case yet) rebuilds the pager.
    fun setShowCase(showCase: ShowCaseData) {
        if (this::showCase.isInitialized && showCase.pageNumber != 0) {
            addData(showCase)
        } else {
            // The !! throws if first-page data has no show case.
            reinit(showCase.showCase!!)
        }
    }

    fun reinit(showCase: ShowCase) {
        // Rebinding the same show case returns early, so the adapter data is not reset. Equality
        // here depends on how ShowCase implements hashCode.
        val hash = showCase.hashCode()
        if (currentShowCaseHash == hash) {
            return
        }
        this.showCase = showCase
        currentShowCaseHash = hash
        pagerAdapter.setData(showCase)
        pager.adapter = pagerAdapter
        pagerAdapter.notifyDataSetChanged()
        pager.setItemTransitionTimeMillis(100)
        itemView.findViewById<TextView>(R.id.title).text = showCase.title
        // A page count of 0 hides the button. Any other count shows it. The listener captures this
        // show case's slug, so a recycled holder reports the show case it was last bound to.
        if (showCase.pages == 0) {
            moreButton.visibility = View.GONE
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener {
                val answer = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                answer.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                bm.sendBroadcast(answer)
            }
        }
    }

    fun addData(showCaseData: ShowCaseData) {
        pagerAdapter.addData(showCaseData)
        // Clearing the hash means a later reinit with the earlier show case is no longer skipped.
        // The adapter is reloaded through setData instead.
        currentShowCaseHash = -1
    }
}
