/*
 * Feeds a horizontal carousel of Selection cards that can wrap around endlessly. When isInfinite
 * is set and there is more than one item, getItemCount reports Integer.MAX_VALUE and
 * onBindViewHolder folds each position back into items with a modulo. getInitialPosition gives a
 * start index aligned to the first item. items is filled from outside, and the adapter sends no
 * change notifications itself.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionCarouselSmallAdapter(val isInfinite: Boolean) : RecyclerView.Adapter<SelectionCarouselItemHolder>(), KoinComponent {
    private val context: Context by inject()
    /**
     * Measured once from the square slider page layout under the light theme, so every holder
     * created here gets the same cover width and height.
     */
    private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
        R.layout.item_catalog_slider_square_page,
        R.id.cover
    )

    val items: MutableList<Selection> = mutableListOf()

    val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val spacing = Dimens.dpToPx(view.context, 10)
            val paddingSpacing = Dimens.dpToPx(view.context, 20)
            val positionInList = parent.getChildAdapterPosition(view)

            // An endless list has no real first or last card, so each card gets 10dp on both
            // sides; in a finite list the first card starts 20dp in, the last ends 20dp in, and
            // the others get 10dp only on the right.
            if (isInfinite) {
                outRect.set(spacing, 0, spacing, 0)
            } else {
                val isFirst = positionInList == 0
                val isLast = positionInList == parent.adapter!!.itemCount - 1
                outRect.set(if (isFirst) paddingSpacing else 0, 0, if (isLast) paddingSpacing else spacing, 0)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionCarouselItemHolder {
        return SelectionCarouselItemHolder(parent, coverViewSize.first, coverViewSize.second)
    }

    override fun onBindViewHolder(holder: SelectionCarouselItemHolder, position: Int) {
        val itemsCount = items.size

        if (itemsCount == 0) {
            return
        }

        // The modulo maps the huge endless range onto items, e.g. position 7 with 3 items binds
        // items[1].
        holder.selection = items[position % itemsCount]
    }

    override fun getItemCount(): Int {
        val itemsCount = items.size

        // With a single item the list stays finite even when isInfinite is set.
        return if (itemsCount > 1 && isInfinite) {
            Integer.MAX_VALUE
        } else {
            itemsCount
        }
    }

    fun getInitialPosition(): Int {
        val itemsCount = items.size

        // Start near the middle of the endless range, aligned to the first item
        return if (itemsCount > 1 && isInfinite) {
            // Integer division rounds down to a multiple of itemsCount, e.g. 4 items give
            // 1073741823 / 4 * 4 = 1073741820, which binds items[0].
            Integer.MAX_VALUE / 2 / itemsCount * itemsCount
        } else {
            0
        }
    }
}
