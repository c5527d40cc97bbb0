/*
 * Shows a choice between a monthly and a daily subscription price taken from the shared auth view
 * model, highlights the picked option and hands it back to the view model when the next button is
 * pressed. onViewCreated reads the prices into monthlySub and dailySub and works out the first
 * selection. It then wires the change link, the description, the next button and the two option
 * rows, all through requireView(), so these steps only work once the view exists.
 * isMonthlySelected is the shared state: highlightMonthly and highlightDaily write it, and the
 * next button and the change link read it. For one BuildConfig.COMPANY value, picking daily also
 * opens a dialog whose second button switches back to monthly.
 */
package com.garvotix.music.auth.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.util.ThemeUtils

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * KoinComponent lets the standalone inject delegate resolve ThemeUtils, while sharedViewModel
 * gives the activity-scoped VmAuth rather than one owned by this fragment.
 */
class FragmentAuthSubscription : Fragment(), KoinComponent {

    private val vmAuth by sharedViewModel<VmAuth>()
    private val themeUtils by inject<ThemeUtils>()

    /**
     * Either price stays null when the view model's list has no entry of that kind. Readers then
     * show 0 or a generic subtitle instead.
     */
    private var monthlySub: SubPrice? = null
    private var dailySub: SubPrice? = null
    /**
     * Read by the next button to choose which price to send, and by the change link to reapply the
     * highlight.
     */
    private var isMonthlySelected: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auth_subscription, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // firstOrNull keeps only the first monthly and the first daily entry, so any further
        // entries of the same kind are ignored.
        val prices = vmAuth.subscriptions?.prices
        monthlySub = prices?.firstOrNull { it.isMonthly }
        dailySub = prices?.firstOrNull { it.isDaily }

        // && binds tighter than ||, so monthly is picked when the saved choice is MONTHLY, or when
        // nothing is saved and a monthly price exists. For example, with nothing saved and only a
        // daily price, this is false and daily is used.
        isMonthlySelected = vmAuth.getSelectedSubscription() == SubPriceType.MONTHLY.toString() ||
                vmAuth.getSelectedSubscription() == null &&
                (monthlySub != null)

        configureChangeTextView(view)

        // Must run after monthlySub and dailySub are set above, because it only fills the text
        // when both are present.
        configureDescription()

        configureNextButton()
        // No highlight is applied here; the row styling changes only through the row and link
        // clicks wired in these helpers.
        configureButtons()
    }

    @SuppressLint("SetTextI18n")
    private fun configureButtons() {
        // A missing price is shown as 0 followed by the currency name rather than hiding the row.
        val monthlyPrice = monthlySub?.price ?: 0
        val dailyPrice = dailySub?.price ?: 0
        val currency = getString(R.string.currency_name_sum)
        requireView().findViewById<TextView>(R.id.monthly_price).text =
            String.format("%d %s", monthlyPrice, currency)
        requireView().findViewById<TextView>(R.id.daily_price).text = String.format("%d %s", dailyPrice, currency)
        // Both labels format the same monthSubBenefit value, once in the "more profitable" text
        // and once in the "more expensive" text.
        requireView().findViewById<TextView>(R.id.monthly_percent).text = String.format(
            getString(R.string.profile_subscription_more_profitable),
            SubStatus.monthSubBenefit()
        )
        requireView().findViewById<TextView>(R.id.daily_percent).text = String.format(
            getString(R.string.profile_subscription_more_expensive),
            SubStatus.monthSubBenefit()
        )
        requireView().findViewById<LinearLayout>(R.id.ll_monthly).setOnClickListener {
            highlightMonthly()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_daily).setOnClickListener {
            highlightDaily()
            // The daily highlight is applied before the dialog opens, so the dialog's second
            // button has to call highlightMonthly to undo it.
            if (BuildConfig.COMPANY == CompanyName.BEELINE)
                showDialog()
        }
    }

    private fun configureChangeTextView(view: View) {

        val prices = vmAuth.subscriptions?.prices?.toList()
        // With zero or one price there is nothing to switch between, so the link is hidden.
        if (prices.isNullOrEmpty() || prices.size <= 1)
            requireView().findViewById<TextView>(R.id.change_textview).visibility = View.GONE
        // The listener is set even when the link is hidden. A tap hides the link, shows both rows
        // and restyles them from the current isMonthlySelected.
        requireView().findViewById<TextView>(R.id.change_textview).setOnClickListener {
            if (!prices.isNullOrEmpty()){
                requireView().findViewById<TextView>(R.id.change_textview).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_monthly).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_daily).visibility = View.VISIBLE
                if (isMonthlySelected) highlightMonthly()
                else highlightDaily()
            }
        }
    }

    private fun configureDescription() {
        // When either price is missing, the description is hidden instead of showing text with a
        // missing amount.
        if (monthlySub != null && dailySub != null) {
            val selectedSubscription = vmAuth.getSelectedSubscription()
            val currency = requireContext().getString(R.string.currency_name_sum)
            // These local functions share currency from the enclosing scope, and the !! relies on
            // the null check at the top of this function.
            fun configureForMonthly() {
                requireView().findViewById<TextView>(R.id.description).text =
                    String.format(
                        requireContext().getString(R.string.sub_selection_after_trial_monthly),
                        monthlySub!!.price,
                        currency
                    )
            }

            fun configureForDaily() {
                requireView().findViewById<TextView>(R.id.description).text =
                    String.format(
                        requireContext().getString(R.string.sub_selection_after_trial_daily),
                        dailySub!!.price,
                        currency
                    )
            }
            when {
              // A saved MONTHLY or DAILY choice picks the matching text. With nothing saved, the
              // monthly branch follows, because both prices are known here.
              selectedSubscription == SubPriceType.MONTHLY.toString() -> {
                   configureForMonthly()
               }
               selectedSubscription == SubPriceType.DAILY.toString() -> {
                   configureForDaily()
              }
              monthlySub != null -> configureForMonthly()
              dailySub != null || selectedSubscription == SubPriceType.DAILY.toString() -> configureForDaily()
              else ->  requireView().findViewById<TextView>(R.id.description).visibility = View.GONE

           }
        } else
            requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
    }

    private fun configureNextButton() {
        requireView().findViewById<Button>(R.id.next_button).setOnClickListener {
            // The next button sends the daily price whenever monthly is not selected, which can be
            // null if the daily entry was absent.
            vmAuth.selectSubscription(
                if (isMonthlySelected) monthlySub else dailySub,
                true
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun highlightMonthly() {
        val price = monthlySub?.price
        // Without a price, the fixed subtitle string replaces the formatted "after trial" text.
        if (price == null)
            requireView().findViewById<TextView>(R.id.description)
                .setText(R.string.auth_sub_subtitle_monthly)
        else {
            val currency = getString(R.string.currency_name_sum)
            requireView().findViewById<TextView>(R.id.description).text = String.format(
                getString(R.string.sub_selection_after_trial_monthly),
                price,
                currency
            )
        }
        // Set here so the next button and the change link both see monthly as the current choice.
        isMonthlySelected = true
        // The selected row gets the selected icon and border, theme text color for title and
        // price, and the accent color for the percent label.
        requireView().findViewById<ImageView>(R.id.monthly_icon)
            .setImageResource(R.drawable.ic_subscription_monthly)
        val monthly = requireView().findViewById<LinearLayout>(
            R.id.ll_monthly
        )
        monthly.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.bg_subscription_borders_selected
        )
        requireView().findViewById<TextView>(R.id.monthly_title).setTextColor(
            themeUtils.getColor(
                requireContext(),
                R.attr.text_color
            )
        )
        requireView().findViewById<TextView>(R.id.monthly_price).setTextColor(
            themeUtils.getColor(
                requireContext(),
                R.attr.text_color
            )
        )
        requireView().findViewById<TextView>(R.id.monthly_percent).setTextColor(
            themeUtils.getColor(
                requireContext(),
                R.attr.colorAccent
            )
        )

        // The other row is reset to its unselected icon, plain border and gray text, mirroring
        // highlightDaily.
        requireView().findViewById<ImageView>(R.id.daily_icon)
            .setImageResource(R.drawable.ic_subscription_daily_unselected)
        val daily = requireView().findViewById<LinearLayout>(
            R.id.ll_daily
        )
        daily.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_subscription_borders)

        requireView().findViewById<TextView>(R.id.daily_title).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )
        requireView().findViewById<TextView>(R.id.daily_price).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )
        requireView().findViewById<TextView>(R.id.daily_percent).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )
    }

    @SuppressLint("SetTextI18n")
    private fun highlightDaily() {
        // Same fallback as in highlightMonthly, using the daily subtitle and the daily "after
        // trial" text.
        val price = dailySub?.price
        if (price == null)
            requireView().findViewById<TextView>(R.id.description)
                .setText(R.string.auth_sub_subtitle_daily)
        else {
            val currency = getString(R.string.currency_name_sum)
            requireView().findViewById<TextView>(R.id.description).setText(
                String.format(
                    getString(R.string.sub_selection_after_trial_daily),
                    price, currency
                )
            )
        }

        // After this, the next button sends dailySub.
        isMonthlySelected = false
        requireView().findViewById<ImageView>(R.id.monthly_icon)
            .setImageResource(R.drawable.ic_subscription_monthly_unselected)
        val monthly = requireView().findViewById<LinearLayout>(
            R.id.ll_monthly
        )
        monthly.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.bg_subscription_borders
        )
        requireView().findViewById<TextView>(R.id.monthly_title).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )
        requireView().findViewById<TextView>(R.id.monthly_price).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )
        requireView().findViewById<TextView>(R.id.monthly_percent).setTextColor(
            ResourcesCompat.getColor(resources, R.color.gray, null)
        )

        // Daily row takes the selected styling: icon, selected border, theme text color and
        // accent-colored percent label.
        requireView().findViewById<ImageView>(R.id.daily_icon)
            .setImageResource(R.drawable.ic_subscription_daily)
        val daily = requireView().findViewById<LinearLayout>(
            R.id.ll_daily
        )
        daily.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.bg_subscription_borders_selected
        )
        requireView().findViewById<TextView>(R.id.daily_title).setTextColor(
            themeUtils.getColor(
                requireContext(),
                R.attr.text_color
            )
        )
        requireView().findViewById<TextView>(R.id.daily_price).setTextColor(
            themeUtils.getColor(requireContext(), R.attr.text_color)
        )

        requireView().findViewById<TextView>(R.id.daily_percent).setTextColor(
            themeUtils.getColor(
                requireContext(),
                R.attr.colorAccent
            )
        )
    }

    @SuppressLint("SetTextI18n")
    private fun showDialog() {
        // The dialog is always themed with AppTheme_Dark through the wrapper, whatever theme the
        // activity uses.
        val dialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                activity,
                R.style.AppTheme_Dark
            )
        )
        // Inflated without a parent because the AlertDialog supplies the container once setView is
        // called.
        val dialogView: View = LayoutInflater.from(context)
            .inflate(R.layout.dialog_subscription_change, null)
        val yes = dialogView.findViewById<TextView>(R.id.button_yes)
        val ofCourseNo = dialogView.findViewById<Button>(R.id.of_course_no)

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // The title uses the same monthSubBenefit value as the percent labels on the rows.
        dialogView.findViewById<TextView>(androidx.media.R.id.title).text =
            String.format(
                getString(R.string.profile_subscription_change_title),
                SubStatus.monthSubBenefit()
            )
        // Only closes the dialog, so the daily selection made before it opened is kept.
        yes.setOnClickListener {
            alertDialog.dismiss()
        }
        // Closes the dialog and switches back to monthly, which also sets isMonthlySelected to
        // true.
        ofCourseNo.setOnClickListener {
            alertDialog.dismiss()
            highlightMonthly()
        }
        alertDialog.show()
    }

    companion object {
        fun newInstance(): FragmentAuthSubscription {
            val fragment = FragmentAuthSubscription()
            // The bundle is empty, and nothing in this class reads the arguments.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
