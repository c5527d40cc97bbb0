/*
 * Holds the inflated genre-selection footer layout. It has no fields or binding step, so the row
 * shows exactly what the layout defines.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R

class SelectGenresFooterHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_genres_recycler_footer, parent, false))
