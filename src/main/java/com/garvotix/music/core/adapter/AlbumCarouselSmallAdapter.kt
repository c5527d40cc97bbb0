/*
 * Shows albums as a row of small carousel covers, each holder sized from a cover measured once in
 * the recommendations page layout. The companion's itemDecoration spaces the items, padding the
 * first and last more than the gaps between neighbours.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class AlbumCarouselSmallAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>(), KoinComponent {

    companion object {
        /**
         * A single instance that keeps no state and is shared by every RecyclerView it decorates,
         * working its offsets out from the view and its parent on each call.
         */
        val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                val horizontalSpacing = Dimens.dpToPx(view.context, 10)
                val sideSpacing = Dimens.dpToPx(view.context, 20)

                val position = parent.getChildAdapterPosition(view)

                var left = 0
                // Example with three items: position 0 gets left 20dp and right 10dp, 1 gets 0 and
                // 10dp, 2 gets 0 and 20dp; a lone item gets 20dp on each side.
                left = if (position == 0) sideSpacing else left
                var right = horizontalSpacing
                // Needs an adapter attached to the parent.
                right = if (position == parent.adapter!!.itemCount - 1) sideSpacing else right

                outRect[left, 0, right] = 0
            }
        }
    }

    val items: MutableList<Album> = ArrayList()

    private val context: Context by inject()

    private val coverViewSize: Pair<Int, Int> = ImageManager.measureImageView(
        ContextThemeWrapper(context, R.style.AppTheme_Light),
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
