// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview): not served by any registry reachable
// here. Written from this app's callers; only the members they use. A horizontal RecyclerView (LinearLayoutManager)
// whose PagerSnapHelper stops on one item at the centre; it reports the current item and the scroll between items
// to the listeners the code sets and passes every item's offset from the centre to the item transformer.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer
import kotlin.math.max

class DiscreteScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    interface OnItemChangedListener<T : ViewHolder> {
        fun onCurrentItemChanged(viewHolder: T?, adapterPosition: Int)
    }

    /** scrollPosition: the current item's offset from the centre in items, -1..1 (negative towards newPosition > currentPosition). */
    interface ScrollListener<T : ViewHolder> {
        fun onScroll(scrollPosition: Float, currentPosition: Int, newPosition: Int, currentHolder: T?, newCurrent: T?)
    }

    interface ScrollStateChangeListener<T : ViewHolder> : ScrollListener<T> {
        fun onScrollStart(currentItemHolder: T, adapterPosition: Int)
        fun onScrollEnd(currentItemHolder: T, adapterPosition: Int)
    }

    /** Adapter position of the item at the centre; it changes when a scroll settles or on scrollToPosition. */
    var currentItem = 0
        private set

    private val snapHelper = PagerSnapHelper()
    private val itemChangedListeners = ArrayList<OnItemChangedListener<ViewHolder>>()
    private val scrollListeners = ArrayList<ScrollListener<ViewHolder>>()
    private var transformer: DiscreteScrollItemTransformer? = null
    private var transitionTimeMillis = 150
    private var scrolling = false
    private var snapAfterLayout = false
    private var notifyAfterLayout = false

    init {
        // Nothing stops a caller from replacing this layout manager, whereas the library's
        // setLayoutManager throws for any layout manager but its own.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper.attachToRecyclerView(this)
        // Room before the first and after the last item, so that they too can stand at the centre.
        addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                val position = parent.getChildAdapterPosition(view)
                val count = parent.adapter?.itemCount ?: 0
                val space = parent.width - parent.paddingLeft - parent.paddingRight
                if (space <= 0 || position == NO_POSITION || (position != 0 && position != count - 1)) return
                if (view.measuredWidth == 0) view.measure(
                    LayoutManager.getChildMeasureSpec(space, MeasureSpec.EXACTLY, 0, view.layoutParams.width, true),
                    LayoutManager.getChildMeasureSpec(parent.height, MeasureSpec.EXACTLY, parent.paddingTop + parent.paddingBottom, view.layoutParams.height, false))
                val edge = max(0, (space - view.measuredWidth) / 2)
                outRect.set(if (position == 0) edge else 0, 0, if (position == count - 1) edge else 0, 0)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewHolder> addOnItemChangedListener(listener: OnItemChangedListener<T>) {
        itemChangedListeners.add(listener as OnItemChangedListener<ViewHolder>)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewHolder> addScrollListener(listener: ScrollListener<T>) {
        scrollListeners.add(listener as ScrollListener<ViewHolder>)
    }

    fun <T : ViewHolder> addScrollStateChangeListener(listener: ScrollStateChangeListener<T>) = addScrollListener(listener)

    fun <T : ViewHolder> removeItemChangedListener(listener: OnItemChangedListener<T>) {
        itemChangedListeners.remove(listener as OnItemChangedListener<ViewHolder>)
    }

    fun <T : ViewHolder> removeScrollListener(listener: ScrollListener<T>) {
        scrollListeners.remove(listener as ScrollListener<ViewHolder>)
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        this.transformer = transformer
        applyTransformer()
    }

    /** Duration of a smooth scroll over one view width. */
    fun setItemTransitionTimeMillis(millis: Int) {
        transitionTimeMillis = millis
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        currentItem = 0
        notifyAfterLayout = true
        super.setAdapter(adapter)
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        if (position < 0 || position >= (adapter?.itemCount ?: 0)) return
        snapAfterLayout = true
        setCurrent(position)
    }

    override fun smoothScrollToPosition(position: Int) {
        // nothing laid out yet (or no longer): there is nothing to animate, so it goes there at once
        if (width == 0 || !isAttachedToWindow) return scrollToPosition(position)
        val scroller = object : LinearSmoothScroller(context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int) =
                (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) =
                transitionTimeMillis.toFloat() / max(1, width)
        }
        scroller.targetPosition = position
        layoutManager?.startSmoothScroll(scroller)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (snapAfterLayout) {
            val view = layoutManager?.findViewByPosition(currentItem)
            if (view != null) {
                snapAfterLayout = false
                snapHelper.calculateDistanceToFinalSnap(layoutManager!!, view)?.let { if (it[0] != 0) scrollBy(it[0], 0) }
            }
        }
        applyTransformer()
        // As the library does, the item-changed listeners also hear of the current item on the first layout with items.
        if (notifyAfterLayout && (adapter?.itemCount ?: 0) > 0) {
            notifyAfterLayout = false
            val holder = holderAt(currentItem)
            itemChangedListeners.toList().forEach { it.onCurrentItemChanged(holder, currentItem) }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) {
            snapAfterLayout = true
            invalidateItemDecorations()
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) {
            if (!scrolling) {
                scrolling = true
                holderAt(currentItem)?.let { holder -> stateListeners().forEach { it.onScrollStart(holder, currentItem) } }
            }
            return
        }
        val lm = layoutManager ?: return
        val view = snapHelper.findSnapView(lm) ?: return
        val distance = snapHelper.calculateDistanceToFinalSnap(lm, view)
        if (distance != null && distance[0] != 0 && canScrollHorizontally(distance[0])) {
            // not at rest on an item yet: settle on the nearest one, the next idle state ends the scroll (at an edge there is no further to go)
            smoothScrollBy(distance[0], 0)
            return
        }
        scrolling = false
        val position = getChildAdapterPosition(view)
        if (position != NO_POSITION) setCurrent(position)
        holderAt(currentItem)?.let { holder -> stateListeners().forEach { it.onScrollEnd(holder, currentItem) } }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        applyTransformer()
        val count = adapter?.itemCount ?: 0
        val view = layoutManager?.findViewByPosition(currentItem) ?: return
        val scrollPosition = offsetFromCentre(view).coerceIn(-1f, 1f)
        val newPosition = when {
            scrollPosition < 0 -> currentItem + 1
            scrollPosition > 0 -> currentItem - 1
            else -> currentItem
        }.coerceIn(0, max(0, count - 1))
        val current = holderAt(currentItem)
        val next = holderAt(newPosition)
        scrollListeners.toList().forEach { it.onScroll(scrollPosition, currentItem, newPosition, current, next) }
    }

    private fun setCurrent(position: Int) {
        if (position == currentItem) return
        currentItem = position
        val holder = holderAt(position)
        itemChangedListeners.toList().forEach { it.onCurrentItemChanged(holder, position) }
    }

    private fun holderAt(position: Int): ViewHolder? = findViewHolderForAdapterPosition(position)

    private fun stateListeners() = scrollListeners.filterIsInstance<ScrollStateChangeListener<ViewHolder>>()

    /** The view's centre minus the list's centre, in item widths. */
    private fun offsetFromCentre(view: View): Float {
        val step = view.width
        if (step <= 0) return 0f
        val centre = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        return ((view.left + view.right) / 2f - centre) / step
    }

    private fun applyTransformer() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            transformer.transformItem(child, offsetFromCentre(child).coerceIn(-1f, 1f))
        }
    }
}
