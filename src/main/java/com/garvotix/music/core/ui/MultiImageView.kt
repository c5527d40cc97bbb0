/*
 * Lays out up to nine cover images inside parent as a single image, a 2x2 grid or a 3x3 grid.
 * Callers add URLs through addSource, which keeps them both in arrival order and deduplicated, and
 * then call draw. draw picks one of those lists, rounds its size down to 0, 1, 4 or 9, shows the
 * matching rows and cells, and loads each cell at coverWidth and coverHeight divided by the grid
 * edge. clearSources empties both lists so the view can be refilled.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.ImageManager

import kotlin.math.sqrt

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class MultiImageView(
    context: Context,
    val parent: ViewGroup,
    private val coverWidth: Int,
    private val coverHeight: Int
) : KoinComponent {

    private val prefs: Prefs by inject()
    private val imageUrls: MutableList<String> = ArrayList<String>()
    private val uniqueImageUrls: MutableList<String> = ArrayList<String>()
    private val imageviews: MutableList<ImageView> = ArrayList<ImageView>()
    private val rows: MutableList<LinearLayout> = ArrayList<LinearLayout>()
    /**
     * Inflated with attachToRoot true, so the layout becomes part of parent and the returned view
     * is parent itself.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.multi_imageview, parent, true)

    /**
     * The nine cells and three rows are kept in index order, so cell x belongs to row x / 3.
     */
    init {
        imageviews.add(view.findViewById(R.id.image_1))
        imageviews.add(view.findViewById(R.id.image_2))
        imageviews.add(view.findViewById(R.id.image_3))
        imageviews.add(view.findViewById(R.id.image_4))
        imageviews.add(view.findViewById(R.id.image_5))
        imageviews.add(view.findViewById(R.id.image_6))
        imageviews.add(view.findViewById(R.id.image_7))
        imageviews.add(view.findViewById(R.id.image_8))
        imageviews.add(view.findViewById(R.id.image_9))
        rows.add(view.findViewById(R.id.row_1))
        rows.add(view.findViewById(R.id.row_2))
        rows.add(view.findViewById(R.id.row_3))
    }

    fun addSource(url: String) {
        if (!uniqueImageUrls.contains(url)) {
            uniqueImageUrls.add(url)
        }
        // imageUrls keeps every call, repeats included, and is used when there are too few
        // distinct covers.
        imageUrls.add(url)
    }

    fun clearSources() {
        imageUrls.clear()
        uniqueImageUrls.clear()
    }

    fun draw() {
        val collection = preferableCollection()
        val suitableCount = getSuitableCount(collection.size)
        // The edge is 1, 2 or 3 for counts 1, 4 and 9. Division by edge only happens inside the x
        // < suitableCount branch, so the zero edge for count 0 is never used as a divisor.
        val edge = sqrt(suitableCount.toFloat().toDouble()).toFloat().toInt()

        setVisibilityToRows(suitableCount)

        for (x in imageviews.indices) {
            if (x < suitableCount) {
                imageviews[x].setVisibility(View.VISIBLE)
                ImageManager.setImage(
                    collection[x], imageviews[x], coverWidth / edge,
                    coverHeight / edge, ResizeType.resize, 0, false, false,
                    prefs.isOffline
                )
            } else if (x > 0) {
                imageviews[x].setVisibility(View.GONE)
            }
        }
        if (suitableCount == 0) {
            imageviews[0].setImageResource(R.drawable.ic_tracklist_cover_60)
        }
    }


    // With 6..8 distinct covers, repeated ones are appended so a full 3x3 grid can be filled
    private fun preferableCollection(): MutableList<String> {
        // For example, with sources A,A,B,C,D,E,F,A,B there are 6 distinct URLs and 9 calls. Every
        // occurrence of a repeated URL (A,A,B,A,B) is appended to the distinct list, giving 11
        // entries. With at least 9 calls and at most 8 distinct URLs, the result always has at
        // least 10 entries.
        if (uniqueImageUrls.size in 6..8 && imageUrls.size >= 9) {
            val imageUrlsWithDuplicates = ArrayList<String>()
            imageUrlsWithDuplicates.addAll(uniqueImageUrls)
            val urlsForbidden = ArrayList<String>()

            imageUrls.forEach {
                if (imageUrls.filter { url -> url == it }.count() > 1) urlsForbidden.add(
                    it
                )
            }
            imageUrlsWithDuplicates.addAll(urlsForbidden)
            return imageUrlsWithDuplicates
        } else {
            // Four or more distinct covers are shown without repeats. Otherwise repeats fill the
            // grid, so A,A,A,B,B gives 5 entries and a 2x2 grid.
            return if (uniqueImageUrls.size >= 4) uniqueImageUrls else imageUrls
        }
    }

    private fun setVisibilityToRows(count: Int) {
        assert(count == 0 || count == 1 || count == 4 || count == 9)

        // For count 1 only row 0 shows, count 4 adds row 1, and count 9 shows all three rows.
        rows[0].visibility = View.VISIBLE
        rows[1].visibility = if (count <= 2) View.GONE else View.VISIBLE
        rows[2].visibility = if (count <= 6) View.GONE else View.VISIBLE
    }

    private fun getSuitableCount(itemsCount: Int): Int {

        // Branches are tried in order, so 1 and 4 match the first branch. The ranges only catch
        // 2–3 (giving 1), 5–8 (giving 4), and 10 or more (giving 9).
        when (itemsCount) {
            0, 1, 4, 9 -> return itemsCount
            in 1..3 -> return 1
            in 4..8 -> return 4
            else -> return 9
        }
    }
}
