/*
 * Handles "selected-genre" showcases that hold at least one album, and routes later pages of data
 * to the row already on screen. bindViewHolder records which recycled holder currently shows each
 * (slug, categoryId) key. addData forwards new ShowCaseData to the holder stored under that key.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsAlbumsSmallHolder

class RecommendationsAlbumsSmallMultiAdapter : MultiAdapter.Adapter<RecommendationsAlbumsSmallHolder, ShowCaseData> {
    /**
     * Null albums and an empty album list both give a result other than true, so such showcases
     * are not claimed.
     */
    override fun isAdapterForObject(obj: Any) =
        obj is ShowCaseData && "selected-genre" == obj.showCase?.slug && obj.showCase?.albums?.isNotEmpty() == true

    /**
     * Keyed by slug and genre (categoryId) so that later pages reach the holder now bound to that
     * showcase.
     */
    private val holders = mutableMapOf<Pair<String, Int>, RecommendationsAlbumsSmallHolder>()

    override fun createViewHolder(parent: ViewGroup) = RecommendationsAlbumsSmallHolder(parent)
    override fun bindViewHolder(holder: RecommendationsAlbumsSmallHolder, showCaseData: ShowCaseData) {
        val showCase = showCaseData.showCase
        // This removes the recycled holder's previous key before it is stored under a new one, so
        // a holder sits under at most one key; binding a key to another holder replaces the old
        // entry.
        holders.values.remove(holder)
        // With a null showCase the holder stays unmapped but still receives the items below.
        if (showCase != null) holders[Pair(showCase.slug, showCase.categoryId)] = holder
        holder.setItems(showCaseData)
    }

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: ShowCaseData) = false
    override fun onItemClick(obj: ShowCaseData) {
        // No need
    }

    override fun getSpanSize(obj: ShowCaseData, spanCount: Int) = spanCount

    /**
     * Data whose showcase has no bound holder yet is dropped.
     */
    override fun addData(obj: ShowCaseData?) {
        // A null obj or a null showCase is ignored; the key must match the slug and categoryId
        // used at bind time.
        obj?.showCase?.let {
            holders[Pair(it.slug, it.categoryId)]?.addData(obj)
        }
    }

}
