/*
 * Shows a looping carousel of selections and banners inside one list row, moves it forward on its
 * own every seven seconds, and tints the row background with the dominant color of the visible
 * cover. setItems stores the list and the cover provider, then attaches the wrapped adapter.
 * CarouselAdapter loads the covers and asks ImageManager for each cover's color, which it caches
 * in averageColors. The scroll listener blends between cached colors while the user swipes. The
 * timer is restarted when the row is attached or a scroll ends, and cancelled when the row is
 * detached or a scroll starts.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.Banner
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class CatalogSelectionsCarouselHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_carousel, parent, false)
), KoinComponent {
    /**
     * Assigned only in setItems, and getCoverName reads it for every Selection, so binding or
     * scrolling before setItems throws.
     */
    private lateinit var coverProvider: CoverProvider

    //======================================================================================
    //  INJECTIONS
    //======================================================================================
    private val context by inject<Context>()
    private val navigation by inject<Navigation>()
    private val prefs by inject<Prefs>()

    //======================================================================================
    //  VIEWS
    //======================================================================================
    internal val carousel = itemView.findViewById<DiscreteScrollView>(R.id.carousel)

    //======================================================================================
    //  CONST and VARS
    //======================================================================================
    private val items = mutableListOf<Any>()
    /**
     * Maps the key from getCoverName to a dominant color. The bind callback fills it
     * asynchronously and recalcBackgroundColor reads it. A value of 0 counts as having no color.
     */
    internal val averageColors: HashMap<String, Int> = hashMapOf()
    /**
     * Applied on both sides of every page by the decoration, and subtracted twice from the screen
     * width in measureCovers.
     */
    private val itemOffset = Dimens.dpToPx(context, 5)

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(itemOffset, 0, itemOffset, 0)
        }
    }

    /**
     * Positions in the carousel are virtual positions of the infinite wrapper, and getRealPosition
     * maps them back to indices into items. This declaration must stay below carousel and
     * itemOffset, because building CarouselAdapter calls measureCovers, which reads both.
     */
    internal val carouselAdapter = InfiniteScrollAdapter.wrap<RecyclerView.ViewHolder>(CarouselAdapter())

    /**
     * A cancelled java.util.Timer cannot schedule again, so every restart assigns a new instance.
     */
    private var timer = Timer()
    /**
     * The first step comes 7 s after a restart, and later steps follow every 7 s.
     */
    private val delay: Long = 7000
    private val period: Long = 7000

    //======================================================================================
    //  INITIALISATION
    //======================================================================================
    init {
        carousel.addItemDecoration(decoration)
        carousel.addScrollStateChangeListener(object : DiscreteScrollView.ScrollStateChangeListener<RecyclerView.ViewHolder> {
            override fun onScroll(ratio: Float, currentPosition: Int, newPosition: Int, currentHolder: RecyclerView.ViewHolder?, newHolder: RecyclerView.ViewHolder?) {
                // The virtual positions are converted to real indices before they index items. The
                // blend goes from the current page's color toward the incoming one.
                recalcBackgroundColor(
                    carouselAdapter.getRealPosition(newPosition),
                    carouselAdapter.getRealPosition(currentPosition),
                    ratio
                )
            }

            override fun onScrollEnd(holder: RecyclerView.ViewHolder, position: Int) {
                // When a swipe or an automatic step finishes, the seven second cycle starts again
                // from zero.
                timer = Timer()
                timer.schedule(ScrollTask(), delay, period)
            }

            override fun onScrollStart(holder: RecyclerView.ViewHolder, position: Int) {
                // Cancelling here stops a timer tick from firing while a scroll is in progress.
                timer.cancel()
            }
        })

        // Stopping the timer while the row is off screen keeps ticks from scrolling a carousel
        // that is not shown.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {
                timer.cancel()
            }

            override fun onViewAttachedToWindow(v: View) {
                timer = Timer()
                timer.schedule(ScrollTask(), delay, period)
            }
        })
    }

    //======================================================================================
    //  METHODS
    //======================================================================================
    private fun recalcBackgroundColor(newPosition: Int, oldPosition: Int, ratio: Float) {
        // The indices are real positions, so they fall within items.
        val oldItem = items[oldPosition]
        val newItem = items[newPosition]

        // A missing cover name falls back to an empty key, which normally leaves the blend below
        // skipped.
        val oldHex = getCoverName(oldItem) ?: ""
        val newHex = getCoverName(newItem) ?: ""

        if (averageColors.containsKey(oldHex) && averageColors.containsKey(newHex)) {
            val oldColor = averageColors[oldHex]
            val newColor = averageColors[newHex]

            // Both colors must be present and non-zero, otherwise the background stays as it is.
            // Example: with ratio -0.5, abs gives 0.5, so the background is an even mix of the two
            // colors.
            if (oldColor != null && oldColor != 0 && newColor != null && newColor != 0) {
                itemView.setBackgroundColor(ColorUtils.blendARGB(oldColor, newColor, abs(ratio)))
            }
        }
    }

    /**
     * A Selection uses the wide cover, then the square cover, then its own cover field. A Banner
     * uses its image resource id as text. Binding and scrolling both call this, so their cache
     * keys match.
     */
    private fun getCoverName(item: Any?): String? {
        return when (item) {
            is Selection -> coverProvider.getCoverWide(item.id) ?: coverProvider.getCoverSquare(item.id) ?: item.cover
            is Banner -> item.imageId.toString()
            else -> null
        }
    }

    /**
     * The adapter is assigned last so the carousel binds against the newly copied list.
     */
    fun setItems(items: List<Any>, coverProvider: CoverProvider) {
        this.coverProvider = coverProvider
        this.items.clear()
        this.items.addAll(items)
        carousel.adapter = carouselAdapter
    }

    //======================================================================================
    //  INNER CLASSES
    //======================================================================================
    inner class ScrollTask : TimerTask() {
        /**
         * TimerTask runs on the timer's own background thread, so the view work is posted to the
         * main looper.
         */
        override fun run() {
            // Advance the carousel on the main thread
            Handler(Looper.getMainLooper()).post {
                // One step past the current virtual position; the infinite wrapper lets this run
                // past the last real item.
                carousel.smoothScrollToPosition(carousel.currentItem + 1)
            }
        }
    }

    inner class CarouselAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Computed once, when the adapter is built, and reused for every cover request.
         */
        private var imageHeight = 0
        private var imageWidth = 0

        init {
            measureCovers()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                CarouselItemType.SELECTION_PAGE.ordinal -> {
                    val holder = CarouselPageHolder(parent)
                    // The fade overlay is the same for every page, so it is set once per created
                    // holder and not on each bind.
                    ImageManager.setImage(R.drawable.black_fade, holder.coverFade, ResizeType.resize, 0, true)
                    holder
                }
                CarouselItemType.BANNER.ordinal -> CarouselBannerHolder(parent)
                else -> throw IllegalArgumentException("Unknown viewType: $viewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The position is compared with getRealPosition results below, so it is used as a
            // direct index into items.
            val coverUrl = getCoverName(items[position])

            // Runs when ImageManager has the color. It caches the color and paints the row only if
            // this item is the current page and the carousel is at rest (scrollX is 0). It is
            // passed only inside coverUrl null checks, so the non-null assertion holds.
            val color: (calculatedColor: Int) -> Unit = { calculatedColor ->
                averageColors[coverUrl!!] = calculatedColor
                if (position == carouselAdapter.getRealPosition(carousel.currentItem) && carousel.scrollX == 0) {
                    itemView.setBackgroundColor(calculatedColor)
                }
            }

            when (getItemViewType(position)) {
                CarouselItemType.SELECTION_PAGE.ordinal -> {
                    holder as CarouselPageHolder
                    // When offline the image comes only from the cache; otherwise the placeholder
                    // is shown until the image loads.
                    ImageManager.setImage(coverUrl,
                        holder.cover,
                        imageWidth,
                        imageHeight,
                        ResizeType.crop,
                        R.drawable.ic_compilation_cover_375,
                        true,
                        onlyCache = prefs.isOffline)

                    if (coverUrl != null) {
                        // The color is computed once per cover key; later binds reuse the cached
                        // value and repaint only for the current page at rest.
                        if (!averageColors.containsKey(coverUrl)) {
                            ImageManager.getDominantColor(context, holder.cover, imageWidth, imageHeight, coverUrl, prefs.isOffline, color)
                        } else {
                            if (position == carouselAdapter.getRealPosition(carousel.currentItem) && carousel.scrollX == 0) {
                                averageColors[coverUrl]?.let { itemView.setBackgroundColor(it) }
                            }
                        }
                    }

                    val item = items[position] as Selection
                    holder.title.text = item.title
                    holder.subtitle.text = item.countAndDuration
                    holder.itemView.setOnClickListener(OnSelectionClickListener(item))
                }
                CarouselItemType.BANNER.ordinal -> {
                    val item = items[position] as Banner
                    holder as CarouselBannerHolder
                    // The banner image comes from a resource id, which is also given as the
                    // fallback image.
                    ImageManager.setImage(item.imageId, holder.cover, ResizeType.crop, item.imageId, true, circle = true)

                    if (coverUrl != null) {
                        if (!averageColors.containsKey(coverUrl)) {
                            ImageManager.getDominantColor(context, holder.cover, item.imageId, color)
                        } else {
                            if (position == carouselAdapter.getRealPosition(carousel.currentItem) && carousel.scrollX == 0) {
                                averageColors[coverUrl]?.let { itemView.setBackgroundColor(it) }
                            }
                        }
                    }

                    holder.itemView.setOnClickListener(OnBannerClickListener())
                }
            }
        }

        /**
         * This is the real item count; the looping is done by the InfiniteScrollAdapter wrapper.
         */
        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            // Any item that is neither a Selection nor a Banner, or a position out of range,
            // throws.
            return when (items.getOrNull(position)) {
                is Selection -> CarouselItemType.SELECTION_PAGE.ordinal
                is Banner -> CarouselItemType.BANNER.ordinal
                else -> throw IllegalArgumentException()
            }
        }

        /**
         * Lays out a page off screen to learn the cover's pixel size before any page is shown. The
         * throwaway RelativeLayout supplies layout params for the inflated page. Width is the
         * screen width minus both offsets and the carousel padding, and height is unspecified.
         * Example: a 1080 px screen with a 15 px offset and no padding gives a 1050 px page width.
         */
        private fun measureCovers() {
            val parent = RelativeLayout(context)
            val view = LayoutInflater.from(context).inflate(R.layout.item_catalog_carousel_page, parent, false)

            val width = context.resources.displayMetrics.widthPixels - (itemOffset * 2) - carousel.paddingRight - carousel.paddingLeft

            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val cover = view.findViewById<ImageView>(R.id.cover)
            imageWidth = cover.measuredWidth
            imageHeight = cover.measuredHeight
        }
    }

    inner class OnBannerClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Records the click in analytics and then opens the banner's screen.
            Analytics.Beeline4gBonus.clickBanner()
            navigation.show4GBonus()
        }
    }

    /**
     * Each bind creates a new listener holding that page's Selection, so a reused holder opens the
     * item it currently shows.
     */
    inner class OnSelectionClickListener(var selection: Selection) : View.OnClickListener {
        override fun onClick(v: View) {
            navigation.showSelection(selection)
        }
    }

    inner class CarouselBannerHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_carousel_banner, parent, false)) {
        var cover: ImageView = itemView.findViewById(R.id.cover)
    }

    inner class CarouselPageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_carousel_page, parent, false)
    ) {
        var cover: ImageView = itemView.findViewById(R.id.cover)
        var coverFade: ImageView = itemView.findViewById(R.id.cover_fade)
        var title: TextView = itemView.findViewById(R.id.title)
        var subtitle: TextView = itemView.findViewById(R.id.subtitle)
    }

    //======================================================================================
    //  COMPANION object
    //======================================================================================
    companion object {
        /**
         * The ordinals are used as the view type values in getItemViewType and onCreateViewHolder.
         */
        enum class CarouselItemType { SELECTION_PAGE, BANNER }
    }

    //======================================================================================
    //  INTERFACES
    //======================================================================================
    interface CoverProvider {
        /**
         * Returning null makes getCoverName fall back to the square cover, then to the selection's
         * own cover.
         */
        fun getCoverWide(id: Int): String?
        fun getCoverSquare(id: Int): String?
    }
}
