/*
 * Shows an AlbumsList wrapper as one full-width row of a MultiAdapter list that cannot be clicked
 * or selected. The multi-adapter picks this adapter by type, builds a CatalogNewsHolder, and binds
 * the whole wrapper to it.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogNewsHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Album

class CatalogNewsAdapter : MultiAdapter.Adapter<CatalogNewsHolder, CatalogNewsAdapter.AlbumsList> {

    override fun isAdapterForObject(obj: Any): Boolean {
        // Matches on type alone, so any AlbumsList, even one with an empty album list, is handled
        // here.
        return obj is AlbumsList
    }

    override fun createViewHolder(parent: ViewGroup): CatalogNewsHolder {
        return CatalogNewsHolder(parent)
    }

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: AlbumsList): Boolean = false

    override fun onItemClick(obj: AlbumsList) {
    }

    override fun bindViewHolder(holder: CatalogNewsHolder, showCase: AlbumsList) {
        holder.setItems(showCase)
    }

    /**
     * Returning spanCount makes the row fill every column: with 3 spans it returns 3.
     */
    override fun getSpanSize(obj: AlbumsList, spanCount: Int): Int {
        return spanCount
    }

    override fun addData(obj: AlbumsList) {
        TODO("not implemented")
    }

    interface Callback {

        fun loadMore()

        fun addAlbums(albums: List<Album>)

    }

    data class AlbumsList(val items: List<Album>)
}
