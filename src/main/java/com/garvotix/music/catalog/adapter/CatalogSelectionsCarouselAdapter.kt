/*
 * Shows a shop window of type "selection_carousel" as one full-width row that cannot be clicked or
 * selected. On bind, the window's items go to CatalogSelectionsCarouselHolder along with a cover
 * provider. That provider returns wide and square covers by selection id, looked up in those same
 * items.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsCarouselHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsCarouselAdapter : MultiAdapter.Adapter<CatalogSelectionsCarouselHolder, ShopWindowWithItems> {

    /**
     * Only an exact, case-sensitive "selection_carousel" type matches. Windows of any other type
     * are left for other adapters.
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
            // Looks the selection up by id among the bound window's items.
            private fun find(id: Int) = item.items.firstOrNull { it is Selection && it.id == id } as Selection?
            override fun getCoverWide(id: Int) = find(id)?.extraLargeCover
            // Both getters return null when find has no Selection with that id. If ids repeat, the
            // first matching Selection supplies the cover.
            override fun getCoverSquare(id: Int) = find(id)?.extraCover
        }
        val items = item.items
        // A new provider is made on each bind and captures that bind's item. A reused holder
        // therefore never looks up covers in an earlier window.
        holder.setItems(items, coverProvider)
    }

    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int): Int {
       return spanCount
    }

    override fun addData(obj: ShopWindowWithItems) {
        TODO("not implemented")
    }

}
