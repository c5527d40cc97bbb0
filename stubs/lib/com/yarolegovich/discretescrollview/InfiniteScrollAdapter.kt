// Stand-in for DiscreteScrollView's InfiniteScrollAdapter (com.yarolegovich.discretescrollview): not served by any
// registry reachable here. Written from this app's callers; only the members they use. It wraps an adapter endlessly:
// with two or more items it offers Int.MAX_VALUE positions, starts in the middle on a real position 0, and hands
// the wrapped adapter the real position (virtual position modulo the real count).
package com.yarolegovich.discretescrollview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class InfiniteScrollAdapter<T : RecyclerView.ViewHolder>(private val wrapped: RecyclerView.Adapter<T>) :
    RecyclerView.Adapter<T>() {

    private var recyclerView: RecyclerView? = null

    init {
        wrapped.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    val realItemCount: Int
        get() = wrapped.itemCount

    /** The real position of the list's current item. */
    val realCurrentPosition: Int
        get() = getRealPosition((recyclerView as? DiscreteScrollView)?.currentItem ?: 0)

    private val isInfinite: Boolean
        get() = realItemCount > 1

    fun getRealPosition(position: Int): Int = if (isInfinite) Math.floorMod(position, realItemCount) else position

    /** The virtual position of the real one that is nearest to the current item. */
    fun getClosestPosition(realPosition: Int): Int {
        if (!isInfinite) return realPosition
        val current = (recyclerView as? DiscreteScrollView)?.currentItem ?: 0
        val base = current - Math.floorMod(current, realItemCount) + realPosition
        return listOf(base - realItemCount, base, base + realItemCount).minByOrNull { abs(it - current) }!!
    }

    override fun getItemCount() = if (isInfinite) Int.MAX_VALUE else realItemCount

    override fun getItemViewType(position: Int) = wrapped.getItemViewType(getRealPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T = wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: T, position: Int) = wrapped.onBindViewHolder(holder, getRealPosition(position))

    /**
     * Accepts any RecyclerView, so outside a DiscreteScrollView, realCurrentPosition and
     * getClosestPosition treat the current item as 0; the library's adapter throws when it is
     * attached to another kind of list.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        if (isInfinite) {
            val middle = Int.MAX_VALUE / 2
            recyclerView.scrollToPosition(middle - middle % realItemCount)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    companion object {
        @JvmStatic
        fun <T : RecyclerView.ViewHolder> wrap(adapter: RecyclerView.Adapter<T>) = InfiniteScrollAdapter(adapter)
    }
}
