/*
 * Shows a whole list of albums as one full-width, non-clickable row of a MultiAdapter.
 * isAdapterForObject routes AlbumsList objects here, createViewHolder builds the carousel holder,
 * and bindViewHolder hands it the whole wrapper.
 */
package com.garvotix.music.people.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.people.holder.PeopleAlbumsHolder

class PeopleAlbumsAdapter :
    MultiAdapter.Adapter<PeopleAlbumsHolder, PeopleAlbumsAdapter.AlbumsList> {

    override fun isAdapterForObject(obj: Any) = obj is AlbumsList

    override fun createViewHolder(parent: ViewGroup) = PeopleAlbumsHolder(parent)

    override fun bindViewHolder(holder: PeopleAlbumsHolder, showCase: AlbumsList) =
        holder.setItems(showCase)

    /**
     * Returning spanCount makes the row fill every column of a grid, so the carousel spans the
     * full width.
     */
    override fun getSpanSize(obj: AlbumsList, spanCount: Int) = spanCount

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: AlbumsList) = false

    override fun addData(obj: AlbumsList) {
        TODO("not implemented")
    }

    override fun onItemClick(obj: AlbumsList) {
    }

    /**
     * Wrapping the list gives this row its own type, which isAdapterForObject checks for.
     */
    data class AlbumsList(val items: List<Album>)

    interface Callback {
        fun loadMore()
        fun addAlbums(albums: List<Album>)
    }

}
