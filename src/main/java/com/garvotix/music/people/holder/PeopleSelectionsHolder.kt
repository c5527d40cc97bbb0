/*
 * Fills a row whose root view is a RecyclerView with a list of selections, using
 * SelectionRectListAdapter and its shared itemDecoration. setItems replaces the adapter's items,
 * installs a new LinearLayoutManager, attaches the adapter and scrolls to the top.
 */
package com.garvotix.music.people.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleSelectionsHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_people_selections, parent, false)
    ),
    KoinComponent {
    private val context: Context by inject()
    private val navigation: Navigation by inject()

    /**
     * The item_people_selections root must be a RecyclerView, or this cast throws
     * ClassCastException.
     */
    private val recycler = itemView as RecyclerView
    private val sliderAdapter = SelectionRectListAdapter()

    private val dp10 = Dimens.dpToPx(context, 10)

    init {
        // Added only once, in init, so repeated setItems calls on a recycled holder do not stack
        // the decoration.
        recycler.addItemDecoration(SelectionRectListAdapter.itemDecoration)
    }

    fun setItems(items: List<Selection>) {
        recycler.invalidateItemDecorations()
        sliderAdapter.items.clear()
        sliderAdapter.items.addAll(items)
        // A new manager is created on every call. Built from just a Context, it lays items out
        // vertically.
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = sliderAdapter
        recycler.scrollToPosition(0)
    }
}
