/*
 * A list row with a single image button. Tapping it asks the injected Navigation to show genre
 * selection. Navigation is injected lazily, so it is resolved on the first tap rather than when
 * the row is built.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.util.Navigation

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsSelectGenresHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_recommendations_select_genres, parent, false)), KoinComponent {

    private val navigation: Navigation by inject()

    private val button: ImageView = itemView.findViewById(R.id.button)

    init {
        button.setOnClickListener { navigation.showSelectGenres() }
    }
}
