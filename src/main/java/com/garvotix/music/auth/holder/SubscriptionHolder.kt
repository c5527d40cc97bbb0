/*
 * Inflates and fills one subscription row with a title and a "price currency / period" line, both
 * chosen by the price's subtype, plus a background that depends on the theme. On each bind the
 * adapter passes in the selected subtype, and the row shows itself as checked, dimmed or plain. An
 * empty selection leaves every row at full opacity. Tapping the background sends the bound
 * SubPrice to the listener that the adapter shares with every holder. Prefs and ThemeUtils are
 * injected lazily through Koin.
 */
package com.garvotix.music.auth.holder

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.util.ThemeUtils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SubscriptionHolder(val parent : ViewGroup, val listener: (SubPrice) -> Unit)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_auth_subscription, parent, false)), KoinComponent {
    private val prefs : Prefs by inject()
    private val themeUtils : ThemeUtils by inject()
    private val titleTextview = itemView.findViewById<TextView>(R.id.title_textview)
    private val descriptionTextview = itemView.findViewById<TextView>(tj.tcell.music.R.id.description_textview)
    private val subscriptionBackground = itemView.findViewById<ImageView>(R.id.subscription_item_background)
    private val subscriptionStroke = itemView.findViewById<ImageView>(R.id.subscription_item_stroke)
    private val checkMark = itemView.findViewById<ImageView>(R.id.subscription_selected_check_mark)


    /**
     * Restores alpha, check mark visibility and stroke tint, then sets the look for the
     * selected and dimmed cases.
     */
    fun bindData(obj: Any, selectedSubscription: String) {
        val subscription = obj as SubPrice
        titleTextview.text = getTitile(subscription)
        descriptionTextview.text = getDescription(subscription)

        // Set background for theme
        if (prefs.theme == "light") {
            // Any theme value other than "light" takes the dark branch, and only the light branch
            // tints the check mark with colorAccent here.
            subscriptionBackground.setImageResource(R.drawable.btn_auth_select_subscription_bg_light_theme)
            checkMark.setColorFilter(themeUtils.getColor(parent.context, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP)
        } else {
            subscriptionBackground.setImageResource(R.drawable.btn_auth_select_subscription_bg_dark_theme)
        }

        // Set subscription selected / not selected state
        subscriptionStroke.alpha = 1f
        // The reset has to happen before the state check because holders are recycled. Without it,
        // a reused view would keep the dimming, check mark or stroke tint from its last position.
        titleTextview.alpha = 1f
        descriptionTextview.alpha = 1f
        checkMark.visibility = View.GONE
        subscriptionStroke.clearColorFilter()
        // While the selection is empty, no row is dimmed or checked.
        if (selectedSubscription.isNotEmpty()) {
            // Rows are matched by subtype. For example, if "month" is selected, the "day" row
            // drops to 0.5 alpha and the "month" row shows the check mark.
            if (selectedSubscription != subscription.subtype) {
                subscriptionStroke.alpha = 0.5f
                titleTextview.alpha = 0.5f
                descriptionTextview.alpha = 0.5f
            } else {
                checkMark.visibility = View.VISIBLE
                if (prefs.theme == "light") {
                    val color = themeUtils.getColor(parent.context, R.attr.colorAccent)
                    subscriptionStroke.setColorFilter(color)
                    checkMark.setColorFilter(color)
                } else {
                    // In the dark theme only the stroke is tinted white, and the check mark gets
                    // no color filter in this branch.
                    subscriptionStroke.setColorFilter(
                        ContextCompat.getColor(
                            parent.context,
                            R.color.white
                        )
                    )
                }

            }
        }

        // The listener is set again on every bind, so a click reports the SubPrice now bound
        // rather than one from an earlier position.
        subscriptionBackground.setOnClickListener {
            listener(subscription)
        }
    }

    private fun getTitile(subprice: SubPrice) : String {
        // Only "day" and "month" have localized titles, and any other subtype shows the literal
        // "Unknown".
        return when(subprice.subtype) {
            "day" -> {
                parent.context.getString(R.string.auth_subscription_daily_title)
            }
            "month" -> {
                parent.context.getString(R.string.auth_subscription_monthly_title)
            }
            else -> {
                "Unknown"
            }
        }
    }

    private fun getDescription(subprice: SubPrice) : String {
        // Currency text
        val currency = parent.context.getString(R.string.currency_name_sum)
        // Add thousands separator
        val decimalFormatSymbols = DecimalFormatSymbols()
        decimalFormatSymbols.setDecimalSeparator('.')
        decimalFormatSymbols.setGroupingSeparator(' ')
        // The pattern groups digits by three with a space and shows at most one fraction digit,
        // dropping it when it is zero. For example, 1500 becomes "1 500" and 12500.75 becomes "12
        // 500.8" under DecimalFormat's default half-even rounding.
        val formatter = DecimalFormat("###,###.#", decimalFormatSymbols)
        val price = formatter.format(subprice.price)
        // Period text
        val time = when(subprice.subtype) {
            "day" -> {
                parent.context.getString(R.string.period_name_day)
            }
            "month" -> {
                parent.context.getString(R.string.period_name_month)
            }
            else -> {
                "Unknown"
            }
        }
        // The period text follows the same subtype mapping as the title, giving for example "1 500
        // <currency> / <day period>".
        return "${price} ${currency} / ${time}"
    }
}
