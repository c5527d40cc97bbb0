/*
 * Header row for the selection list. The first title switches between the select-artists and
 * select-genres strings, and the second line gets the genres text in both cases.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R

class SelectGenresHeaderHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_genres_recycler_header, parent, false)) {
    private val title1: TextView = itemView.findViewById(R.id.title_1)
    private val title2: TextView = itemView.findViewById(R.id.title_2)

    /**
     * Both titles are set on every bind, so a recycled header never keeps the wording from its
     * previous use.
     */
    fun bindData(isArtist: Boolean) {
        if (isArtist) {
            title1.setText(R.string.recommendations_title_select_artists)
        } else {
            title1.setText(R.string.recommendations_title_select_genres)
        }
        title2.setText(R.string.recommendations_text_select_genres)
    }
}
