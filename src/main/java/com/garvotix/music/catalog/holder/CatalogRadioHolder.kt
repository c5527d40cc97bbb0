/*
 * Shows a titled horizontal row of radio stations and starts playback of the one tapped. setItems
 * replaces the inner SliderAdapter's list, reattaches the adapter and scrolls to the start. The
 * adapter binds each Station by position into a RadioHolder and loads its cover through
 * ImageManager. Each bound item gets an OnStationClickListener, which passes the adapter's current
 * list and the tapped station's index to PlayerHelper.playRadio.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class CatalogRadioHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_radio, parent, false)
), KoinComponent {

    private val context by inject<Context>()
    private val navigation by inject<Navigation>()
    private val prefs by inject<Prefs>()
    private val playerHelper by inject<PlayerHelper>()

    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val sliderAdapter = SliderAdapter()
    private val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)

    private val dp10 = Dimens.dpToPx(context, 10)
    private val dp20 = Dimens.dpToPx(context, 20)

    init {
        recycler.layoutManager = layoutManager

        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val itemPosition = parent.getChildAdapterPosition(view)

                // The first item gets dp20 on its left, and every item gets dp10 on its right
                // except the last, which gets dp20. With 3 stations, position 0 is (dp20, dp10),
                // position 1 is (0, dp10) and position 2 is (0, dp20); a single station gets dp20
                // on both sides. The !! requires an adapter to be attached, which setItems does.
                outRect.set(
                    if (itemPosition == 0) dp20 else 0,
                    0,
                    if (itemPosition == parent.adapter!!.itemCount - 1) dp20 else dp10,
                    0
                )
            }
        })

    }

    fun setItems(items: List<Station>) {
        title.text = context.getString(R.string.catalog_title_radio)

        // Needed because which item is last depends on the list size; offsets kept from the
        // previous list would leave the old last item with dp20 on its right.
        recycler.invalidateItemDecorations()

        sliderAdapter.items.clear()
        sliderAdapter.items.addAll(items)
        recycler.adapter = sliderAdapter

        // Each new list starts scrolled to its first station.
        recycler.scrollToPosition(0)
    }

    private inner class RadioHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_radio_page, parent, false)
    ) {
        var cover: ImageView = itemView.findViewById(R.id.cover)
        var title: TextView = itemView.findViewById(R.id.title)
    }

    private inner class SliderAdapter : RecyclerView.Adapter<RadioHolder>() {

        /**
         * Measured once per adapter from the page layout, and reused as the size for every cover
         * load.
         */
        private val imageSizePair = ImageManager.measureImageView(
            context,
            R.layout.item_catalog_radio_page,
            R.id.cover
        )

        val items = mutableListOf<Station>()

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RadioHolder {
            return RadioHolder(viewGroup)
        }

        override fun onBindViewHolder(holder: RadioHolder, position: Int) {
            // Positions map one-to-one onto items, without the wrap-around used by the news
            // carousel.
            val item = items[position]

            holder.title.text = item.title

            // Loads the cover at the measured size with ResizeType.crop and the ic_track_cover_375
            // drawable; while prefs reports offline, onlyCache is set.
            ImageManager.setImage(
                item.cover,
                holder.cover,
                imageSizePair.first,
                imageSizePair.second,
                ResizeType.crop,
                R.drawable.ic_track_cover_375,
                onlyCache = prefs.isOffline()
            )

            // A new listener is created on every bind, so a recycled view always holds the station
            // it currently shows.
            holder.itemView.setOnClickListener(OnStationClickListener(item))
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    private inner class OnStationClickListener(
        var station: Station
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // The index is looked up at click time in the adapter's current list; if the same
            // station is listed twice, indexOf returns the index of the first one.
            playerHelper.playRadio(sliderAdapter.items, sliderAdapter.items.indexOf(station))
        }

    }

}
