/*
 * Shows a shop window of type "selection_slider" as one full-width row that cannot be clicked or
 * selected. On bind, the window's whole item list and its name go to
 * CatalogSelectionsSliderSquareHolder.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsSliderSquareHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsSliderSquareAdapter : MultiAdapter.Adapter<CatalogSelectionsSliderSquareHolder, ShopWindowWithItems> {

    /**
     * Only an exact "selection_slider" type matches. The rectangular slider checks
     * "selection_vertical", so the two slider adapters never claim the same window.
     */
    override fun isAdapterForObject(obj: Any): Boolean =
            obj is ShopWindowWithItems && "selection_slider" == obj.shopwindow.type

    override fun createViewHolder(parent: ViewGroup) = CatalogSelectionsSliderSquareHolder(parent)

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: ShopWindowWithItems): Boolean = false

    override fun onItemClick(obj: ShopWindowWithItems) {
        // stub
    }

    override fun bindViewHolder(holder: CatalogSelectionsSliderSquareHolder, item: ShopWindowWithItems) {
        val items = item.items
        val shopwindow = item.shopwindow
        holder.setItems(items, shopwindow.name)
    }

    /**
     * The row takes every span: with 2 spans it returns 2.
     */
    override fun getSpanSize(obj: ShopWindowWithItems, spanCount: Int) = spanCount

    override fun addData(obj: ShopWindowWithItems) {
        TODO("not implemented")
    }
}
