/*
 * Shows a titled DiscreteScrollView of Selections wrapped in an InfiniteScrollAdapter, keeping
 * only the items that are Selection.
 */
package com.garvotix.music.catalog.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.adapter.SelectionRectListOfThreeAdapter
import com.garvotix.music.core.data.legacy.entity.Selection
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter

class CatalogSelectionsSliderRectHolder(
        parent: ViewGroup
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_rect, parent, false)) {

	private val discreteScrollView: DiscreteScrollView = itemView.findViewById(R.id.discrete_scrollview)
	private val title: TextView = itemView.findViewById(R.id.title)

	private val sliderAdapter: SelectionRectListOfThreeAdapter

	init {
		sliderAdapter = SelectionRectListOfThreeAdapter()
		// The decoration is added once here because the holder is rebound many times; setItems
		// only invalidates it.
		discreteScrollView.addItemDecoration(SelectionRectListAdapter.itemDecoration)
	}

	fun setItems(items: List<Any>, name: String) {
		title.text = name

		discreteScrollView.invalidateItemDecorations()

		sliderAdapter.items.clear()
		// Any item that is not a Selection is dropped, so the slider can show fewer entries than
		// were passed in.
		sliderAdapter.items.addAll(items
				.filter { `object` -> `object` is Selection }
				.map { `object` -> `object` as Selection }
		)

		// A new InfiniteScrollAdapter wraps the same sliderAdapter on each call, so the scroll
		// view picks up the replaced list.
		discreteScrollView.adapter = InfiniteScrollAdapter(sliderAdapter)
	}
}
