/*
 * Shows a list of selections as one full-width, non-clickable row of a MultiAdapter.
 * isAdapterForObject routes SelectionsList objects here, createViewHolder builds the holder, and
 * bindViewHolder passes it the album-free inner list.
 */
package com.garvotix.music.people.adapter

import android.view.ViewGroup
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.people.holder.PeopleSelectionsHolder

class PeopleSelectionsAdapter :
    MultiAdapter.Adapter<PeopleSelectionsHolder, PeopleSelectionsAdapter.SelectionsList> {

    override fun isAdapterForObject(obj: Any) = obj is SelectionsList

    override fun createViewHolder(parent: ViewGroup) = PeopleSelectionsHolder(parent)

    /**
     * Unlike the albums adapter, this one unwraps the list before handing it to the holder, which
     * takes a plain List of Selection.
     */
    override fun bindViewHolder(holder: PeopleSelectionsHolder, item: SelectionsList) =
        holder.setItems(item.items)

    /**
     * Using spanCount makes the row fill every column of a grid.
     */
    override fun getSpanSize(obj: SelectionsList, spanCount: Int) = spanCount;

    override fun isSelectableInSelectMode() = false

    override fun isClickable(obj: SelectionsList) = false

    override fun addData(obj: SelectionsList) {
        TODO("not implemented")
    }

    override fun onItemClick(obj: SelectionsList) {
    }

    data class SelectionsList(val items: List<Selection>)

}
