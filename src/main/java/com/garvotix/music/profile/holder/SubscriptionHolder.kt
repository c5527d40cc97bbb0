/*
 * Shows one subscription option as a RecyclerView row. bindData fills the name from the option's
 * subtype and the price with a currency suffix. It shows a checkmark only when the subtype equals
 * the selected one. Text colour comes from a theme attribute through the injected ThemeUtils on
 * every bind.
 */
package com.garvotix.music.profile.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.util.ThemeUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SubscriptionHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.subscriptions_list_item, parent, false)
), KoinComponent {

    companion object {
        const val ITEM_HEIGHT = 50
    }

    private val themeUtils: ThemeUtils by inject()
    private val subscriptionNameView: TextView = itemView.findViewById(R.id.subscription_name_textview)
    private val subscriptionPriceView: TextView = itemView.findViewById(R.id.subscription_price_textview)
    private val subscriptionCheck:ImageView = itemView.findViewById(R.id.subscription_checkmark)

    /**
     * selectedSubscription is compared with subPrice.subtype, so it must hold a subtype string
     * such as "day". Any subtype other than "day" gets the monthly title.
     */
    fun bindData(subPrice: SubPrice, selectedSubscription: String) {
        subscriptionNameView.setText(
                when (subPrice.subtype) {
                    "day" -> R.string.auth_subscription_daily_title
                    else -> R.string.auth_subscription_monthly_title
                })
        subscriptionPriceView.text = "${subPrice.price} ${parent.context.getString(R.string.currency_name_sum)}"
        // INVISIBLE instead of GONE keeps the checkmark's space, so rows with and without it keep
        // the same layout.
        subscriptionCheck.visibility =
                if (subPrice.subtype == selectedSubscription) View.VISIBLE
                else View.INVISIBLE

        // The colour is resolved again on each bind, so a recycled row picks up the theme that is
        // current when it is bound.
        val color = themeUtils.getColor(parent.context, R.attr.text_color)
        subscriptionPriceView.setTextColor(color)
        subscriptionNameView.setTextColor(color)
    }
}
