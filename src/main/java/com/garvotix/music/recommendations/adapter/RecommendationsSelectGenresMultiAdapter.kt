/*
 * Shows RecommendationsSelectGenresHolder as a full-width, non-clickable row for one marker string
 * placed in the data list.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.holder.RecommendationsSelectGenresHolder

class RecommendationsSelectGenresMultiAdapter : MultiAdapter.Adapter<RecommendationsSelectGenresHolder, Any> {
    companion object {
        /**
         * isAdapterForObject matches this value by equality, so the data list must contain this
         * exact string; other strings and objects are rejected.
         */
        const val ITEM = ":__PreferencesBannerMultiAdapter__:"
    }

    override fun isAdapterForObject(obj: Any) = ITEM == obj
    override fun createViewHolder(parent: ViewGroup) = RecommendationsSelectGenresHolder(parent)
    /**
     * Nothing is passed to the holder, so rebinding a recycled holder changes nothing here.
     */
    override fun bindViewHolder(holder: RecommendationsSelectGenresHolder, obj: Any) {}

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: Any) = false
    override fun onItemClick(obj: Any) {
        // No need
    }

    override fun addData(obj: Any?) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    /**
     * The row spans every column.
     */
    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

}
