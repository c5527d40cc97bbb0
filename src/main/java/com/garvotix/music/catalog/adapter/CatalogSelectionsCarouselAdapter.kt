package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsCarouselHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsCarouselAdapter : MultiAdapter.Adapter<CatalogSelectionsCarouselHolder, ShopWindowWithItems> {

    /**
     * Matches only shop windows whose type is exactly "selection_carousel"; other shop window
     * types fall to other adapters.
     */
    override fun isAdapterForObject(obj: Any) =
            obj is ShopWindowWithItems && "selection_carousel" ==  obj.shopwindow.type

    override fun createViewHolder(parent: ViewGroup) = CatalogSelectionsCarouselHolder(parent)

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: ShopWindowWithItems): Boolean = false

    override fun onItemClick(obj: ShopWindowWithItems) {
        // ignore
    }

    override fun bindViewHolder(holder: CatalogSelectionsCarouselHolder, item: ShopWindowWithItems) {
        // supplies covers from the bound shop window
        val coverProvider = object : CatalogSelectionsCarouselHolder.CoverProvider {
            // Position indexes straight into the bound window's items, so it must be below
            // items.size or the list lookup throws.
            override fun getCover(position: Int): Any? = item.items[position]
        }
        val items = item.items
        holder.setItems(items, coverProvider)
    }

    /**
     * The carousel takes the full grid width.
     */
    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
       return spanCount
    }

    /**
     * Calling this throws NotImplementedError.
     */
    override fun addData(obj: ShopWindowWithItems) {
        TODO("not implemented")
    }

}
