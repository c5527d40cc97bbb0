/*
 * Shows a titled row of new albums as a horizontal carousel that appears to loop. setItems copies
 * the albums into the inner SliderAdapter, attaches it, and scrolls to its initialPosition. When
 * there are two or more albums, the adapter reports Int.MAX_VALUE items and maps each position
 * back onto the list with a modulo, so the user can scroll far in either direction from the
 * middle. A scroll listener moves the row back to that middle position when it reaches position 0.
 * The more button is hidden and nothing here shows it again.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class CatalogNewsHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_albums_small, parent, false)
), KoinComponent {

    private val context by inject<Context>()
    private val navigation by inject<Navigation>()
    private val prefs by inject<Prefs>()

    private val moreButton: RelativeLayout = itemView.findViewById(R.id.more_button)
    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val sliderAdapter = SliderAdapter()
    private val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)

    /**
     * Used as both the left and the right offset of every carousel item, so neighbouring items sit
     * two dp10 apart.
     */
    private val dp10 = Dimens.dpToPx(context, 10)

    init {
        recycler.layoutManager = layoutManager

        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.set(
                    dp10,
                    0,
                    dp10,
                    0
                )
            }
        })

        moreButton.visibility = View.GONE
    }

    fun setItems(albumsList: CatalogNewsAdapter.AlbumsList) {
        title.text = context.getString(R.string.catalog_title_news)

        // Makes RecyclerView recompute item offsets for the newly bound list.
        recycler.invalidateItemDecorations()

        sliderAdapter.items.clear()
        sliderAdapter.items.addAll(albumsList.items)
        recycler.adapter = sliderAdapter
        // Keeps one off-screen view per album, up to 40, so scrolling back reuses bound views; for
        // example, 12 albums give a cache of 12 and 60 albums give 40.
        recycler.setItemViewCacheSize(albumsList.items.size.coerceAtMost(40))

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val firstVisibleViewPosition = layoutManager.findFirstVisibleItemPosition()
                val lastCompletelyVisibleViewPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                // This only applies in wrapping mode. Reaching position 0 means the user has
                // scrolled all the way left from the middle, so the row jumps back to
                // initialPosition, which shows the same first album.
                if ((firstVisibleViewPosition == 0 ||
                            lastCompletelyVisibleViewPosition == Int.MAX_VALUE) &&
                    sliderAdapter.itemCount == Int.MAX_VALUE) {
                    recycler.scrollToPosition(sliderAdapter.initialPosition)
                }
            }
        })

        // Starts in the middle of the virtual range so there is room to scroll both ways; with one
        // album or none this is position 0.
        recycler.scrollToPosition(sliderAdapter.initialPosition)
    }

    private inner class SliderAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {

        /**
         * Measured once per adapter from the page layout under the light theme; its two values are
         * handed to every AlbumCarouselItemHolder it creates.
         */
        private val imageSizePair = ImageManager.measureImageView(
            android.view.ContextThemeWrapper(context, R.style.AppTheme_Light),
            R.layout.item_recommendations_albums_small_page,
            R.id.item_recommendations_album_small_cover
        )

        /**
         * Filled by setItems; positions from the virtual range are folded onto this list in
         * onBindViewHolder.
         */
        val items = mutableListOf<Album>()

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlbumCarouselItemHolder {
            return AlbumCarouselItemHolder(
                viewGroup,
                imageSizePair.first,
                imageSizePair.second
            )
        }

        override fun onBindViewHolder(holder: AlbumCarouselItemHolder, position: Int) {
            val itemsSize = items.size
            // Folds the huge virtual position onto a real album: with 3 albums, position
            // 1073741824 gives index 1. The zero check avoids a division by zero; with an empty
            // list getItemCount returns 0.
            val index = if (itemsSize == 0) 0 else position % itemsSize

            holder.setAlbum(items[index])
        }

        // More than one item: report a near-endless count so the carousel wraps around
        override fun getItemCount(): Int {
            val itemsSize = items.size

            // With one album the count stays 1, so a lone item is shown once and does not repeat.
            return if (itemsSize > 1) {
                Int.MAX_VALUE
            } else {
                itemsSize
            }
        }

        val initialPosition: Int
            get() {
                val itemsSize = items.size

                return if (itemsSize <= 1) {
                    0
                } else {
                    // Gives the largest multiple of the list size not above half of Int.MAX_VALUE,
                    // so the start position maps to index 0. With 3 albums, 2147483647 / 2 =
                    // 1073741823, divided by 3 gives 357913941, times 3 gives 1073741823, and
                    // 1073741823 % 3 = 0.
                    val middle = Int.MAX_VALUE / 2 / itemsSize

                    middle * itemsSize
                }
            }

    }

}
