/*
 * Rebuilds the four search result sections, tracks, people, albums and selections, whenever new
 * SearchResults arrive. Each section runs the same steps: it shows its more button when the list
 * has at least three items, adds one large holder per item to the section layout, and shows the
 * section container only if the list had items. Once all four sections are done, the fragment
 * refreshes its nothing-found view and its fade.
 */
package com.garvotix.music.search.ui

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.garvotix.music.core.data.legacy.entity.SearchResults
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder

internal class SearchResultsObserver<T>(private val suggest: FragmentSuggest) : Observer<SearchResults?> {

    override fun onChanged(results: SearchResults?) {
        // Reset runs before any row is added, so rows from an earlier result do not mix with the
        // new ones.
        suggest.clearViews()
        suggest.hideViews()
        var tracksIsNotEmpty = false
        val tracks = results?.tracks
        // For example, two tracks hide the button and three or more show it; a null list counts as
        // zero.
        suggest.searchTracksMoreButton?.isVisible = (tracks?.size ?: 0) >= 3
        tracks?.forEach { item ->
            suggest.searchTracksLayout?.let { layout ->
                val holder = suggest.getLargeTrackHolder(
                    layout,
                    object : BaseTrackHolder.Callback {
                        override fun playTrack(track: Track) {
                            // Tapping a large track hands it to the view model to play, with no
                            // Auth check here, unlike the small suggest rows.
                            suggest.vm.playTrack(track)
                        }
                    })
                holder.setTrack(item)
                layout.addView(holder.itemView)
            }
            // The flag is set even when searchTracksLayout is null, so the container can be shown
            // with no rows in it.
            tracksIsNotEmpty = true
        }
        suggest.searchTracksContainer?.isVisible = tracksIsNotEmpty
        val peoples = results?.peoples
        suggest.searchPeopleMoreButton?.isVisible = (peoples?.size ?: 0) >= 3
        var peoplesIsNotEmpty = false
        peoples?.forEach { item ->
            suggest.searchPeopleLayout?.let { layout ->
                val holder = suggest.getLargePeopleHolder(layout)
                holder.setPeople(item)
                layout.addView(holder.itemView)
            }
            peoplesIsNotEmpty = true
        }
        suggest.searchPeopleContainer?.isVisible = peoplesIsNotEmpty
        val albums = results?.albums
        suggest.searchAlbumsMoreButton?.isVisible = (albums?.size ?: 0) >= 3
        var albumsIsNotEmpty = false
        albums?.forEach { item ->
            suggest.searchAlbumsLayout?.let { layout ->
                val holder = suggest.getLargeAlbumHolder(layout)
                holder.setAlbum(item)
                layout.addView(holder.itemView)
            }
            albumsIsNotEmpty = true
        }
        suggest.searchAlbumsContainer?.isVisible = albumsIsNotEmpty
        val selections = results?.selections
        suggest.searchSelectionsMoreButton?.isVisible = (selections?.size ?: 0) >= 3
        var selectionsIsNotEmpty = false
        selections?.forEach { item ->
            suggest.searchSelectionsLayout?.let { layout ->
                val holder = suggest.getLargeSelectionHolder(layout)
                holder.selection = item
                layout.addView(holder.itemView)
            }
            selectionsIsNotEmpty = true
        }
        suggest.searchSelectionsContainer?.isVisible = selectionsIsNotEmpty
        // These run after all four containers have their final visibility.
        suggest.updateNothingFoundView()
        suggest.updateFadeVisibility()
    }
}
