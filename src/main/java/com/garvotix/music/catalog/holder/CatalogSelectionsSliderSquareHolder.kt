/*
 * Shows a titled horizontal RecyclerView of Selections through SelectionCarouselSmallAdapter.
 * setItems refills the adapter, attaches it, and starts at the adapter's initial position. A
 * scroll listener sends the list back to that position when an edge is reached, but only while the
 * adapter reports Int.MAX_VALUE items.
 */
package com.garvotix.music.catalog.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectionCarouselSmallAdapter
import com.garvotix.music.core.data.legacy.entity.Selection

class CatalogSelectionsSliderSquareHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_square, parent, false)) {

	private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
	private val title: TextView = itemView.findViewById(R.id.title)
	private val sliderAdapter = SelectionCarouselSmallAdapter(true)
			private val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)

	init {
		recycler.layoutManager = layoutManager
		// Added once at construction; setItems only invalidates decorations, so rebinding does not
		// stack them.
		recycler.addItemDecoration(sliderAdapter.itemDecoration)
	}

	fun setItems(items: List<Any>, name: String) {
		title.text = name

		recycler.invalidateItemDecorations()
		// The view cache is capped at 30: with 12 items it holds 12, and with 100 items it holds
		// 30.
		recycler.setItemViewCacheSize(Math.min(items.size, 30))
		sliderAdapter.items.clear()
		// Only Selection items are kept, in their original order.
		sliderAdapter.items.addAll(items.filterIsInstance<Selection>())
		recycler.adapter = sliderAdapter
		recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
				val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
				// On an endless adapter, jump back to the initial position when an edge is reached
				if (firstVisibleItemPosition == 0 || lastVisibleItemPosition == Integer.MAX_VALUE) {
					// The jump happens only when the adapter reports an Int.MAX_VALUE count; with
					// any other count the list just stops at its ends.
					if (sliderAdapter.itemCount == Integer.MAX_VALUE) {
						recycler.scrollToPosition(sliderAdapter.getInitialPosition())
					}
				}
			}
		})
		// Every bind starts at the same initial position that the listener returns to.
		recycler.scrollToPosition(sliderAdapter.getInitialPosition())
	}
}
