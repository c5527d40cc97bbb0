/*
 * Shows each price entry of a SubStatus as a row, creating one SubscriptionHolder per row and
 * passing each the same click callback. The selected subtype is kept here and handed to every
 * bind, so changing it redraws all rows.
 */
package com.garvotix.music.auth.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.auth.holder.SubscriptionHolder
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubStatus

import org.koin.standalone.KoinComponent

class SubscriptionAdapter(val listener: (SubPrice) -> Unit) : RecyclerView.Adapter<SubscriptionHolder>(), KoinComponent {
    var subscriptions : SubStatus? = null
    private var selectedSubscription : String = ""

    override fun getItemCount(): Int {
        // The list shows no rows while subscriptions or its prices are null.
        return subscriptions?.prices?.count() ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionHolder {
        return SubscriptionHolder(parent, listener)
    }

    override fun onBindViewHolder(holder: SubscriptionHolder, position: Int) {
        holder.bindData(subscriptions?.prices?.get(position) as Any, selectedSubscription)
    }

    fun selectSubscription(newSubscription : String) {
        // An empty string means nothing is selected.
        selectedSubscription = newSubscription
        // All rows are rebound so that the row selected before also loses its highlight.
        notifyDataSetChanged()
    }
}
