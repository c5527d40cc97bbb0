/*
 * Shows a shop window of type "selection_day_album" as one full-width row holding a single
 * selection. On bind, the window's first item is cast to Selection and handed to
 * CatalogSelectionsDayalbumHolder.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsDayalbumHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsDayalbumAdapter : MultiAdapter.Adapter<CatalogSelectionsDayalbumHolder, ShopWindowWithItems> {

    override fun isAdapterForObject(obj: Any): Boolean {
        return obj is ShopWindowWithItems && "selection_day_album" == obj.shopwindow.type
    }

    override fun createViewHolder(parent: ViewGroup): CatalogSelectionsDayalbumHolder {
        return CatalogSelectionsDayalbumHolder(parent)
    }

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: ShopWindowWithItems): Boolean = true

    override fun onItemClick(item: ShopWindowWithItems) {
    }

    override fun bindViewHolder(holder: CatalogSelectionsDayalbumHolder, item: ShopWindowWithItems) {
        // The item list must not be empty, and its first element must be a Selection. An empty
        // list throws IndexOutOfBoundsException, and any other first element throws
        // ClassCastException. Items after index 0 are ignored.
        val selection = item.items[0] as Selection
        holder.setSelection(selection)
    }

    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int) = spanCount

    override fun addData(obj: ShopWindowWithItems) {
        TODO("not implemented")
    }
}
