/*
 * Binds a Selection into a square carousel page inflated from item_catalog_slider_square_page. The
 * selection is read from the base holder. updateData loads the cover at the size given to the
 * constructor and sets the title. It then makes a click on the page call Navigation.showSelection
 * and finally resets the play controls.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * coverWidth and coverHeight are fixed for the life of the holder and passed unchanged to
 * ImageManager on each bind.
 */
class SelectionCarouselItemHolder(parent: ViewGroup, private val coverWidth: Int, private val coverHeight: Int) :
    BaseSelectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_slider_square_page, parent, false)),
    KoinComponent {

    private val prefs: Prefs by inject()
    internal  val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()

    /**
     * The views are found once at construction and reused across binds instead of being looked up
     * on each call.
     */
    private val coverImageView: ImageView = itemView.findViewById(R.id.cover)
    private val titleTextView: TextView = itemView.findViewById(androidx.media.R.id.title)
    private val playImageView: ImageView = itemView.findViewById(tj.tcell.music.R.id.play_button)
    private val playProgress: ProgressBar = itemView.findViewById(tj.tcell.music.R.id.player_preparing_progress)


    override fun updateData() {
        // With no selection set, this returns early and the views keep whatever an earlier bind
        // put in them.
        val selection = this.selection ?: return
        // Prefer the extra cover when the selection has one
        val coverUrl = selection.extraCover ?: selection.cover
        ImageManager.setImage(
            coverUrl,
            coverImageView,
            coverWidth,
            coverHeight,
            ResizeType.crop,
            R.drawable.ic_compilation_cover_180,
            true,
            false,
            prefs.isOffline
        )
        titleTextView.text = selection.title


        // A new listener is set on every bind and captures that bind's selection, so a click opens
        // the most recently bound selection.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                navigation.showSelection(selection)
            }
        })

        updateIsPlaying()
    }

    /**
     * Both the play icon and the progress bar are set to GONE on each bind, so neither shows on a
     * recycled page.
     */
    private fun updateIsPlaying() {
        playImageView.visibility = View.GONE
        playProgress.visibility = View.GONE

    }
}
