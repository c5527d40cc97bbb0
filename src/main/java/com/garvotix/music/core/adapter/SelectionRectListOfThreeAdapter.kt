/*
 * Pages a Selection list into groups of three, each page stacking up to three rect item views,
 * each followed by a 15dp spacer. getItemCount rounds items.size / 3 up, and onBindViewHolder
 * hands the page its subList slice. The row height comes from SelectionRectItemHolder's shared
 * measurement, taken in init before any page is built. Each page's height is fixed from the
 * smaller of three and the total item count.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionRectItemHolder
import com.garvotix.music.core.util.Dimens
import kotlin.math.min
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import tj.tcell.music.R

class SelectionRectListOfThreeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {
    private val context: Context by inject()

    val items: MutableList<Selection> = mutableListOf()

    private val pageSize = 3

    private val bottomMargin = Dimens.dpToPx(context, 15)

    private val selectionItemHeight: Int

    init {
        // Must run before itemHeight is read, so the measurement exists when updateHeight uses
        // selectionItemHeight.
        SelectionRectItemHolder.measureItemIfNeed(context)
        selectionItemHeight = SelectionRectItemHolder.itemHeight
    }

    /**
     * A new spacer is made for every item, since a view can have only one parent.
     */
    private fun getStub() = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.height = bottomMargin
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectionsPageHolder(parent)
    }

    /**
     * Page p covers items from 3p up to min(3p + 3, size), e.g. 7 items give three pages, and the
     * last one holds only items[6].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (items.size == 0) {
            return
        }

        (holder as SelectionsPageHolder).setSelections(items.subList(
            position * pageSize,
            min((position + 1) * pageSize, items.size)
        ))
    }

    override fun getItemCount(): Int {
        // Rounds up: 7 items give 6 / 3 + 1 = 3 pages, and 0 items give -1 / 3 + 1 = 1 page,
        // because integer division truncates toward zero; onBindViewHolder skips that empty page.
        return (items.size - 1) / pageSize + 1
    }

    private inner class SelectionsPageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            com.garvotix.music.R.layout.item_catalog_selection_list_page,
            parent,
            false
        )
    ) {
        private val selectionsLayout = itemView.findViewById<LinearLayout>(R.id.selections)

        init {
            updateHeight()
        }

        private fun updateHeight() {
            val visibleItems = min(items.size, pageSize)

            // Recomputed on each bind, e.g. 3 items of height h give 3h + 2 * 15dp, so existing
            // holders follow later changes to items.
            val result = selectionItemHeight * visibleItems + bottomMargin * (visibleItems - 1)

            selectionsLayout.layoutParams.height = result
        }

        fun setSelections(selections: List<Selection>) {
            // Rows are rebuilt on every bind rather than recycled, so the old rows and spacers are
            // removed first.
            selectionsLayout.removeAllViews()
            updateHeight()

            selections.forEach {
                // A holder is built per item only to inflate and fill its view, which is added to
                // this page; a spacer follows every item, the last one included.
                selectionsLayout.addView(SelectionRectItemHolder(selectionsLayout as ViewGroup).apply {
                    selection = it
                }.itemView)

                selectionsLayout.addView(getStub())
            }
        }
    }
}
