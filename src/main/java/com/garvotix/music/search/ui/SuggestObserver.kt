/*
 * Fills the suggest_items list with small track and people rows for the latest suggestion reply.
 * Stale replies are dropped first. For any other reply the list is emptied, and rows are added
 * only while needSuggest is true. After that, the fragment refreshes its nothing-found view and
 * its fade.
 */
package com.garvotix.music.search.ui

import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.SearchSuggest
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import android.widget.LinearLayout

internal class SuggestObserver<T>(private val suggest: FragmentSuggest) : Observer<Pair<SearchSuggest?, String?>?> {
    override fun onChanged(it: Pair<SearchSuggest?, String?>?) {
        // A reply to an older query is dropped, so it cannot replace newer suggestions.
        if (it != null && it.second != suggest.vm.lastSuggestQuery()) return
        // A null pair also reaches this point, so it clears the list and adds no rows.
        suggest.requireView().findViewById<LinearLayout>(R.id.suggest_items).removeAllViews()
        // When suggestions are not wanted the list stays empty, and neither analytics nor the fade
        // update runs.
        if (!suggest.needSuggest) {
            return
        }
        // A null pair or a null query is reported as an empty string.
        Analytics.Search.suggestReceived(it?.second ?: "")
        it?.first?.tracks?.forEach { item ->
            val holder = suggest.getSmallTrackHolder(
                suggest.requireView().findViewById<LinearLayout>(R.id.suggest_items),
                object : BaseTrackHolder.Callback {
                    override fun playTrack(track: Track) {
                        Analytics.Search.suggestSelected()
                        // If playing is not allowed, the tap runs the Auth action instead of
                        // opening the track's album.
                        if (!Auth.isAllowPlay()) Auth.performActionForAllowPlay()
                        else suggest.navigation.showAlbum(track.albumId, track.id)
                    }
                })
            holder.setTrack(item)
            suggest.requireView().findViewById<LinearLayout>(R.id.suggest_items).addView(holder.itemView)
        }
        it?.first?.peoples?.forEach { item ->
            val holder = suggest.getSmallPeopleHolder(suggest.requireView().findViewById<LinearLayout>(R.id.suggest_items))
            holder.setPeople(item)
            suggest.requireView().findViewById<LinearLayout>(R.id.suggest_items).addView(holder.itemView)
        }
        suggest.updateNothingFoundView()
        suggest.updateFadeVisibility()
    }
}
