/*
 * Recycler delegate for recommendation rows that show a showcase's tracks. It claims ShowCaseData
 * whose slug is now-listening, genre-new-tracks or listen-tracks, or selected-genre with at least
 * one track, and draws each as a full-width, non-clickable RecommendationsTracksHolder. Binding
 * records which holder shows which slug and genre, so addData can pass later pages to that holder.
 */
package com.garvotix.music.recommendations.adapter

import android.view.ViewGroup

import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.holder.RecommendationsTracksHolder

class RecommendationsTracksMultiAdapter : MultiAdapter.Adapter<RecommendationsTracksHolder, Any> {

    /**
     * Maps slug and genre (categoryId) to the holder now bound to that showcase, so incoming pages
     * reach the row currently showing it.
     */
    private val holders = LinkedHashMap<Pair<String, Int>, RecommendationsTracksHolder>()

    override fun isAdapterForObject(obj: Any): Boolean {
        // ShowCaseData with a null showCase is never claimed.
        if (obj !is ShowCaseData) return false
        return obj.showCase?.let {
            if (it.slug == "now-listening") {
                return@let true
            }
            if (it.slug == "genre-new-tracks") {
                return@let true
            }
            if (it.slug == "listen-tracks") {
                return@let true
            }
            if (it.slug == "selected-genre" && it.tracks.isNotEmpty()) {
                return@let true
            }
            return@let false
        } ?: false
    }

    override fun addData(obj: Any?) {
        // Data whose showcase has no bound holder is dropped.
        val showCaseData = obj as ShowCaseData?
        showCaseData?.showCase?.let { holders[Pair(it.slug, it.categoryId)]?.addData(showCaseData) }
    }

    override fun onItemClick(obj: Any) {
    }

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: Any): Boolean = false

    override fun getSpanSize(obj: Any, spanCount: Int): Int = spanCount

    override fun createViewHolder(parent: ViewGroup): RecommendationsTracksHolder {
        return RecommendationsTracksHolder(parent)
    }

    override fun bindViewHolder(holder: RecommendationsTracksHolder, obj: Any) {
        val showCaseData = obj as ShowCaseData
        // A recycled holder may still be mapped to the showcase it showed before, and unmapping it
        // first keeps addData from feeding pages to a row that now shows another showcase. Binding
        // the same slug and genre again points the key at the newer holder.
        holders.values.remove(holder)
        showCaseData.showCase?.let { holders[Pair(it.slug, it.categoryId)] = holder }
        holder.setShowCase(showCaseData)
    }

}
