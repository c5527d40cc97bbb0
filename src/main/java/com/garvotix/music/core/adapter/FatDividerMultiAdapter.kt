/*
 * Lets a MultiAdapter render Divider enum values as fat divider rows that fill every span of the
 * grid row and never respond to clicks or selection.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup

import com.garvotix.music.core.holder.FatDividerHolder

class FatDividerMultiAdapter : MultiAdapter.Adapter<FatDividerHolder, Any> {

    override fun isAdapterForObject(obj: Any) = obj is Divider

    override fun isSelectableInSelectMode() = false

    override fun createViewHolder(parent: ViewGroup) = FatDividerHolder(parent)

    override fun bindViewHolder(holder: FatDividerHolder, obj: Any) {
        holder.setType(obj as Divider)
    }

    override fun isClickable(obj: Any) = false

    override fun onItemClick(obj: Any) {}

    override fun addData(obj: Any?) {
        TODO("not implemented")
    }

    /**
     * Returning spanCount makes the divider take the full width of a grid row.
     */
    override fun getSpanSize(obj: Any, spanCount: Int) = spanCount

    enum class Divider {
        FAT, PLAYER
    }
}
