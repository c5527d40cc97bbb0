/*
 * Renders a ShowCaseData whose showcase slug is "popular-albums" as one full-width row, handing
 * the whole ShowCaseData to RecommendationsAlbumsLargeHolder. Clicks, select mode and addData all
 * do nothing.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsAlbumsLargeHolder

class RecommendationsAlbumsLargeMultiAdapter : MultiAdapter.Adapter<RecommendationsAlbumsLargeHolder, Any> {
    /**
     * A null showCase makes the slug null, so the comparison is false and the object is not
     * claimed.
     */
    override fun isAdapterForObject(obj: Any) = obj is ShowCaseData && "popular-albums" == obj.showCase?.slug
    override fun createViewHolder(parent: ViewGroup) = RecommendationsAlbumsLargeHolder(parent)
    override fun bindViewHolder(holder: RecommendationsAlbumsLargeHolder, obj: Any) {
        holder.setShowCase(obj as ShowCaseData)
    }

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: Any) = false
    override fun onItemClick(obj: Any) {
        // No need
    }

    override fun addData(obj: Any?) {
        // No need
    }

    /**
     * Returning spanCount makes the row span every column of the grid.
     */
    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

}
