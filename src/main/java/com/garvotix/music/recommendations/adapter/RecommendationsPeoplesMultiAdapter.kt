/*
 * Renders a ShowCaseData whose showcase slug is "maybe-like-it" as a full-width row by passing it
 * to RecommendationsPeoplesHolder. The row is not clickable, takes no part in select mode and
 * ignores addData.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsPeoplesHolder

class RecommendationsPeoplesMultiAdapter : MultiAdapter.Adapter<RecommendationsPeoplesHolder, Any> {
    /**
     * A showcase that is null or has any other slug is not claimed by this adapter.
     */
    override fun isAdapterForObject(obj: Any) = obj is ShowCaseData && "maybe-like-it" == obj.showCase?.slug
    override fun createViewHolder(parent: ViewGroup) = RecommendationsPeoplesHolder(parent)
    override fun bindViewHolder(holder: RecommendationsPeoplesHolder, obj: Any) {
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
     * This spans all columns.
     */
    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

}
