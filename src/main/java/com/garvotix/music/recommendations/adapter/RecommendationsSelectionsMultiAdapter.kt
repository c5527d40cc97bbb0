/*
 * Renders the "selections" showcase as a full-width row using CatalogSelectionsSliderRectHolder.
 * On bind, the showcase's selections list and title are pulled out and handed to setItems. A
 * missing list or title falls back to an empty one. The row is not clickable and ignores addData.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.catalog.holder.CatalogSelectionsSliderRectHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.recommendations.data.ShowCaseData

class RecommendationsSelectionsMultiAdapter : MultiAdapter.Adapter<CatalogSelectionsSliderRectHolder, Any> {
    override fun isAdapterForObject(obj: Any) = obj is ShowCaseData && "selections" == obj.showCase?.slug
    override fun createViewHolder(parent: ViewGroup) = CatalogSelectionsSliderRectHolder(parent)
    override fun bindViewHolder(holder: CatalogSelectionsSliderRectHolder, obj: Any) {
        val showCase = (obj as ShowCaseData).showCase
        // If showCase or its selections is null, the holder gets emptyList(); a missing title
        // likewise becomes an empty string.
        val selections: List<Selection> = showCase?.selections ?: emptyList()
        val name: String = showCase?.title ?: ""
        holder.setItems(selections, name)
    }

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: Any) = false
    override fun onItemClick(obj: Any) {
        // No need
    }

    /**
     * Paging data is ignored, so the row shows only what was present at bind time.
     */
    override fun addData(obj: Any?) {
        // No need
    }

    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

}
