/*
 * Fills a row whose root view is a RecyclerView as a horizontally scrolling album carousel.
 * setItems copies the albums into the inner SliderAdapter's list, attaches that adapter and
 * scrolls back to the start. The item decoration sets the gaps between covers. The Koin-injected
 * Context is used to convert dp to pixels and to measure the cover size.
 */
package com.garvotix.music.people.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.people.adapter.PeopleAlbumsAdapter
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleAlbumsHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_people_albums, parent, false)
    ),
    KoinComponent {
    /**
     * dp10, dp20 and coverViewSize read this during construction, so Koin must provide a Context
     * before the first holder is created.
     */
    private val context: Context by inject()

    /**
     * The item_people_albums root must be a RecyclerView, or this cast throws ClassCastException.
     */
    private val recycler = itemView as RecyclerView
    private val sliderAdapter = SliderAdapter()
    private val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)

    private val dp10 = Dimens.dpToPx(context, 10)
    private val dp20 = Dimens.dpToPx(context, 20)

    // Wider padding before the first and after the last album
    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // With three albums, position 0 gets left dp20 and right dp10, position 1 gets 0 and
            // dp10, and position 2 gets 0 and dp20. A single album gets dp20 on both sides.
            outRect.set(
                if (parent.getChildAdapterPosition(view) == 0) dp20 else 0,
                0,
                if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) dp20 else dp10,
                0
            )
        }
    }

    init {
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(decoration)
    }

    fun setItems(albumsList: PeopleAlbumsAdapter.AlbumsList) {
        // Offsets depend on the last index, which moves when the album count changes, so offsets
        // cached from the previous binding are dropped.
        recycler.invalidateItemDecorations()
        sliderAdapter.items.clear()
        sliderAdapter.items.addAll(albumsList.items)
        // Setting the adapter again makes the RecyclerView rebind from the new list. The scroll
        // reset clears any position left over when this recycled holder showed another row.
        recycler.adapter = sliderAdapter
        recycler.scrollToPosition(0)
    }

    private inner class SliderAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {

        val items = mutableListOf<Album>()

        /**
         * Measured once per SliderAdapter, and so once per holder, by inflating the small album
         * page under the light theme. Both values go to every AlbumCarouselItemHolder.
         */
        private val coverViewSize = ImageManager.measureImageView(
            android.view.ContextThemeWrapper(context, R.style.AppTheme_Light),
            R.layout.item_recommendations_albums_small_page,
            R.id.item_recommendations_album_small_cover
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AlbumCarouselItemHolder(parent, coverViewSize.first, coverViewSize.second)

        override fun onBindViewHolder(holder: AlbumCarouselItemHolder, position: Int) {
            holder.setAlbum(items[position])
        }

        override fun getItemCount() = items.size

    }

}
