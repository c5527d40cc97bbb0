/*
 * Binds Selection items one-to-one to rect item holders; setItems replaces the whole content and
 * reports a full data change. The companion itemDecoration is shared by every list and picks
 * offsets from the parent's layout. A horizontal linear list gets a small lead-in and gaps on the
 * right, and a vertical one gets side padding and top gaps. A DiscreteScrollView without a linear
 * layout manager gets left and top spacing. Any other layout, or a parent with no adapter, keeps
 * zero offsets.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionRectItemHolder
import com.garvotix.music.core.util.Dimens
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionRectListAdapter : RecyclerView.Adapter<SelectionRectItemHolder>(), KoinComponent {
    private val context: Context by inject()
    val items: MutableList<Selection> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionRectItemHolder {
        return SelectionRectItemHolder(parent)
    }

    override fun onBindViewHolder(holder: SelectionRectItemHolder, position: Int) {
        // Position indexes items directly, so items must only change together with a matching
        // notification, as setItems does.
        holder.selection = items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /** A null list clears the adapter; any list replaces the contents. */
    fun setItems(list: List<Selection>?) {
        items.clear()
        list?.let { items.addAll(it) }
        // Old and new lists are not compared, so the whole set is reported as changed.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Lives in the companion object, so one instance serves every list and reads all it needs
         * from the parent on each call.
         */
        val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                var left = 0
                var right = 0
                var bottom = 0
                var top = 0
                var isLast = false

                val paddingSpacing = Dimens.dpToPx(view.context, 20)
                val spacing = Dimens.dpToPx(view.context, 10)
                val smallSpacing = Dimens.dpToPx(view.context, 5)
                val positionInList = parent.getChildAdapterPosition(view)

                // With no adapter attached, every offset stays 0.
                parent.adapter?.let { itemsAdapter ->
                    var isFirst: Boolean

                    when {
                        parent.layoutManager is LinearLayoutManager -> {
                            when ((parent.layoutManager as LinearLayoutManager?)?.orientation) {
                                LinearLayoutManager.HORIZONTAL -> {
                                    isFirst = positionInList == 0
                                    isLast = positionInList == itemsAdapter.itemCount - 1
                                    // The first card is inset 5dp, each card has a 10dp gap on its
                                    // right, and the last card has no right gap.
                                    left = if (isFirst) smallSpacing else 0
                                    right = if (isLast) 0 else spacing
                                }

                                LinearLayoutManager.VERTICAL -> {
                                    isLast = positionInList == itemsAdapter.itemCount - 1
                                    left = paddingSpacing
                                    right = paddingSpacing
                                    top = spacing
                                    // Each row gets 20dp on both sides and 10dp above; only the
                                    // last row also gets 10dp below, closing the list.
                                    bottom = if (isLast) spacing else 0
                                }
                            }
                        }

                        // Reached only when the layout manager isn't a LinearLayoutManager, since
                        // the first matching when branch wins.
                        parent is DiscreteScrollView -> {
                            left = spacing
                            top = spacing
                        }
                    }
                }


                outRect.set(left, top, right, bottom)
            }
        }
    }
}
