/*
 * Shows a RadioList wrapper as one full-width row that cannot be clicked or selected. The
 * multi-adapter picks this adapter by type and builds a CatalogRadioHolder. Only the station list,
 * not the wrapper, is handed to that holder.
 */
package com.garvotix.music.catalog.adapter

import android.view.ViewGroup
import com.garvotix.music.catalog.holder.CatalogRadioHolder
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Station

class CatalogRadioAdapter : MultiAdapter.Adapter<CatalogRadioHolder, CatalogRadioAdapter.RadioList> {

    override fun isAdapterForObject(obj: Any): Boolean {
        // Matches on type alone, so a RadioList with no stations still gets this row.
        return obj is RadioList
    }

    override fun createViewHolder(parent: ViewGroup): CatalogRadioHolder {
        return CatalogRadioHolder(parent)
    }

    override fun isSelectableInSelectMode(): Boolean = false

    override fun isClickable(obj: RadioList): Boolean = false

    override fun onItemClick(obj: RadioList) {
        // stub
    }

    override fun bindViewHolder(holder: CatalogRadioHolder, item: RadioList) {
        holder.setItems(item.items)
    }

    override fun getSpanSize(obj: RadioList, spanCount: Int): Int {
        // The row spans the full width: with 4 spans it returns 4.
        return spanCount
    }

    override fun addData(obj: RadioList) {
        TODO("not implemented")
    }

    data class RadioList(val items: List<Station>)
}
