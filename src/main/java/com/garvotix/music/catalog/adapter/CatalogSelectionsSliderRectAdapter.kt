/*
 * Shows a shop window of type "selection_vertical" as one full-width row that cannot be clicked or
 * selected. On bind, the window's whole item list and its name go to
 * CatalogSelectionsSliderRectHolder.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogSelectionsSliderRectHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems

class CatalogSelectionsSliderRectAdapter : MultiAdapter.Adapter<CatalogSelectionsSliderRectHolder, ShopWindowWithItems> {

    /**
     * Only an exact "selection_vertical" type matches. The square slider checks
     * "selection_slider", so the two slider adapters never claim the same window.
     */
    override fun isAdapterForObject(obj: Any): Boolean =
            obj is ShopWindowWithItems && "selection_vertical" == obj.shopwindow.type

    override fun createViewHolder(parent: ViewGroup) = CatalogSelectionsSliderRectHolder(parent)

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: ShopWindowWithItems): Boolean = false

    override fun onItemClick(obj: ShopWindowWithItems) {
        // stub
    }

    override fun bindViewHolder(holder: CatalogSelectionsSliderRectHolder, item: ShopWindowWithItems) {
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
