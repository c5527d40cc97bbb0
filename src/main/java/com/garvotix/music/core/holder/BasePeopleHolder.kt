/*
 * Base for people holders: setPeople stores a nullable value and then calls updateData, which
 * subclasses implement and read back through getPeople.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.People

abstract class BasePeopleHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var people: People? = null

    fun setPeople(people: People?) {
        this.people = people
        updateData()
    }

    fun getPeople(): People? = people

    abstract fun updateData()
}
