/*
 * Backs a RecyclerView list of large track rows and shows placeholder shimmer rows while more data
 * is loading. The first instance inflates and measures a sample row, then keeps the row size and
 * cover size in companion fields that every later adapter shares. The cover size is passed to each
 * track holder it creates. Callers replace or append tracks through setItems, addItems and
 * addUniqueItems, and toggle dataIsLoading, which changes both the item count and which positions
 * report the shimmer view type.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.TrackLargeInListHolder
import com.garvotix.music.core.holder.TrackLargeShimmerHolder

import java.util.ArrayList

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TrackLargeAdapter(
    val callback: BaseTrackHolder.Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    companion object {

        const val TYPE_SHIMMER = 0
        const val TYPE_TRACK = 1

        /**
         * Number of shimmer rows: while loading, the list reports at least this many positions and
         * its last this-many positions render as shimmer.
         */
        private const val SHIMMERED_ITEMS_COUNT = 3

        // Размеры образца элемента списка — общие для всех адаптеров,
        // измеряются только пока ещё не известны
        private var itemSize: Pair<Int, Int> = Pair(0, 0)
        private var coverViewSize: Pair<Int, Int> = Pair(0, 0)
    }

    /**
     * setItems with non-null input swaps in a new list, so a reference read from here earlier
     * stops tracking the adapter after that call.
     */
    var items: ArrayList<Track> = arrayListOf()
        private set

    private val context by inject<Context>()


    init {
        if (coverViewSize.first == 0 && coverViewSize.second == 0 || itemSize.first == 0 && itemSize.second == 0) {
            // A throwaway parent lets inflate build proper layout params; attachToRoot is false,
            // so the row is never added to it.
            val matchParent = LinearLayout(context)
            val metrics = context.resources.displayMetrics

            val itemView = LayoutInflater
                .from(ContextThemeWrapper(context, R.style.AppTheme_Light))
                .inflate(R.layout.item_track_large, matchParent, false)

            // AT_MOST with the screen width and height lets the row take its wrapped size without
            // ever exceeding the display.
            itemView.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
            )

            val imageTmp = itemView.findViewById<View>(R.id.item_size)
            itemSize = Pair(imageTmp.measuredWidth, imageTmp.measuredHeight)
            val imageTmp2 = itemView.findViewById<View>(R.id.cover)
            coverViewSize = Pair(imageTmp2.measuredWidth, imageTmp2.measuredHeight)
        }
    }

    private var parentPlaylist: Playlist? = null

    fun setParentPlaylist(playlist: Playlist?) {
        parentPlaylist = playlist
        // A full refresh rebinds every visible holder so each one receives the new playlist.
        notifyDataSetChanged()
    }

    var dataIsLoading: Boolean = false
        set(isLoading) {
            val wasLoading = field
            field = isLoading

            // Only a real change notifies. With 10 items, toggling refreshes positions 7 to 9.
            // With 3 or fewer, the item count itself moves between size and 3, so a full refresh
            // is used instead.
            if (wasLoading != isLoading) {
                if (items.size <= SHIMMERED_ITEMS_COUNT) notifyDataSetChanged()
                else notifyItemRangeChanged(
                    items.size - SHIMMERED_ITEMS_COUNT,
                    SHIMMERED_ITEMS_COUNT
                )
            }
        }

    override fun getItemCount() = items.run {
        // An empty list still reports 3 shimmer rows while loading.
        if (dataIsLoading) Math.max(size, SHIMMERED_ITEMS_COUNT)
        else size
    }

    fun setItems(newItems: Collection<Track>?) {
        if (newItems == null) {
            // Null clears the current list in place instead of replacing it.
            items.clear()
        }
        else {
            items = ArrayList(newItems)
        }
        notifyDataSetChanged()
    }

    fun addItems(newItems: Collection<Track>?) {
        if (newItems == null) {
            return
        }
        val oldCount = items.size
        val addCount = newItems.size

        items.addAll(newItems)
        notifyItemRangeInserted(oldCount, addCount)
    }

    fun addUniqueItems(newItems: Collection<Track>?) {
        if (newItems == null) {
            return
        }
        // Drops tracks equal to ones already in the list; duplicates within newItems itself are
        // kept and all appended.
        val uniqueItems = newItems - items
        val oldCount = items.size
        val addCount = uniqueItems.size

        items.addAll(uniqueItems)
        notifyItemRangeInserted(oldCount, addCount)
    }

    fun itemSize(): Pair<Int, Int> {
        return itemSize
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_SHIMMER -> TrackLargeShimmerHolder(parent)
        TYPE_TRACK -> TrackLargeInListHolder(parent, callback, coverViewSize.first, coverViewSize.second)
        else -> TrackLargeInListHolder(parent, callback, coverViewSize.first, coverViewSize.second)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TrackLargeInListHolder -> {
                holder.setTrack(items[position])
                holder.setParentPlaylist(parentPlaylist)
            }
            is TrackLargeShimmerHolder -> holder.startAnimation()
        }
    }

    override fun getItemViewType(position: Int) = when {
        // While loading, every position from size minus 3 upward is shimmer. Size 10 makes
        // positions 7 to 9 shimmer. Size 1 gives a negative bound, so all three reported positions
        // are shimmer and items is never indexed.
        dataIsLoading && position >= items.size - SHIMMERED_ITEMS_COUNT -> TYPE_SHIMMER
        else -> TYPE_TRACK
    }
}
