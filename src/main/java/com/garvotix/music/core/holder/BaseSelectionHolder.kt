/*
 * RecyclerView row base for a Selection: each assignment, null included, stores the value first
 * and then lets the subclass redraw through updateData.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection

abstract class BaseSelectionHolder(view: View) : RecyclerView.ViewHolder(view) {


    var selection: Selection? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()
}
