/*
 * Binds a selection to a catalog slider page item, showing its cover, title and description, and
 * opening the selection through navigation when tapped. The first holder constructed measures a
 * themed copy of the same layout at full screen width. It caches the cover and item sizes in
 * companion fields shared by all instances, so every later bind requests the cover at that size.
 * The play button and preparing progress are hidden on every bind.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionRectItemHolder : BaseSelectionHolder, KoinComponent {

    internal val navigation by inject<Navigation>()
    private val prefs by inject<Prefs>()
    private val playerController by inject<PlayerController>()
    private val coverImageView: ImageView = itemView.findViewById(R.id.cover)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val subtitleFirstTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val playImageView: ImageView = itemView.findViewById(R.id.play_button)
    private val playProgress: ProgressBar = itemView.findViewById(R.id.player_preparing_progress)

    companion object {
        var coverWidth: Int = 0
            private set
        var coverHeight: Int = 0
            private set
        var itemHeight: Int = 0
            private set

        // Measures a template item once to cache the cover and item sizes
        fun measureItemIfNeed(context: Context) {
            // Both sizes at zero means not yet measured; if the layout measures the cover as 0×0,
            // the measurement is repeated on each call.
            if (coverHeight == 0 && coverWidth == 0) {
                val parent = RelativeLayout(context)
                // The theme wrapper resolves the layout's attributes with the light app theme
                // whatever context is passed; the RelativeLayout only supplies layout params,
                // since attachToRoot is false.
                val view = LayoutInflater.from(ContextThemeWrapper(context, R.style.AppTheme_Light))
                    .inflate(R.layout.item_catalog_slider_rect_page, parent, false)
                val width = context.resources.displayMetrics.widthPixels
                // Width is forced to the screen width (for example 1080 px) and height is left
                // unspecified, so itemHeight is the layout's natural height at that width.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val cover = view.findViewById<ImageView>(R.id.cover)
                coverWidth = cover.measuredWidth
                coverHeight = cover.measuredHeight
                itemHeight = view.measuredHeight
            }
        }
    }

    constructor(parent: ViewGroup) :
            super(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_rect_page, parent, false)) {

        // Runs before any bind, so the sizes are set before the first updateData requests the
        // cover.
        measureItemIfNeed(parent.context)
    }

    override fun updateData() {
        this.selection?.let { selection ->
            val src = if (selection.extraLargeCover != null) selection.extraLargeCover else selection.cover
            ImageManager.setImage(
                src,
                coverImageView,
                coverWidth,
                coverHeight,
                ResizeType.crop,
                R.drawable.ic_compilation_cover_335_100,
                true,
                false,
                prefs.isOffline()
            )
            titleTextView.text = selection.title
            subtitleFirstTextView.text = selection.description.orEmpty()
            // Set on every bind so the click opens the selection currently bound, replacing the
            // listener left by the previous one.
            itemView.setOnClickListener {
                navigation.showSelection(selection)
            }
            updateIsPlaying()
        }
    }

    private fun updateIsPlaying() {
        playImageView.visibility = View.GONE
        playProgress.visibility = View.GONE
    }
}
