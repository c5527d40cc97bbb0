/*
 * Binds a Selection into a large row inflated from item_selection_large. updateData loads the
 * cover at the constructor's size and sets the title. It fills a track count built by Utils.skl
 * from the count, Prefs.language and three plural strings. A click on the row or on the menu
 * button calls Navigation.showSelection. hideMenuButton removes the menu button on request.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * parent is kept as a property because updateData reads the track strings through parent.context.
 */
class SelectionLargeHolder(private val parent: ViewGroup, private val coverWidth: Int, private val coverHeight: Int) :
        BaseSelectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selection_large, parent, false)),
        KoinComponent {

    private val prefs: Prefs by inject()
    internal val navigation: Navigation by inject()

    private val coverImageView: ImageView = itemView.findViewById(R.id.selection_cover_imageview)
    private val titleTextView: TextView = itemView.findViewById(R.id.selection_title)
    private val tracksCountTextView: TextView = itemView.findViewById(R.id.tracks_count_textview)
    private val menuButton: View = itemView.findViewById(R.id.menu_button)

    override fun updateData() {
        // With no selection set, this returns early and leaves the previous cover, title and count
        // on screen.
        val selection = this.selection ?: return
        ImageManager.setImage(
                selection.cover,
                coverImageView,
                coverWidth,
                coverHeight,
                ResizeType.resize,
                R.drawable.ic_compilation_cover_60,
                true,
                false,
                prefs.isOffline
        )
        titleTextView.text = selection.title
        // The three strings are loaded on every bind and passed to Utils.skl with
        // selection.tracksCount and prefs.language. Its result becomes the count text.
        val tracks1 = parent.context.getString(R.string.tracks_1)
        val tracks2 = parent.context.getString(R.string.tracks_2)
        val tracks0 = parent.context.getString(R.string.tracks_0)
        tracksCountTextView.text = Utils.skl(selection.tracksCount, prefs.language, tracks1,
                tracks2, tracks0, true)

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                navigation.showSelection(selection)
            }
        })

        // This listener also captures this bind's selection and calls the same showSelection as a
        // click on the row.
        menuButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                navigation.showSelection(selection)
            }
        })
    }

    /**
     * updateData never sets the button's visibility, so once hidden it stays gone on this holder
     * across later binds.
     */
    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
