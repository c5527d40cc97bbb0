/*
 * Shows monthly and daily subscription prices side by side and reports which one the user picks.
 * The prices come from the list given to the constructor, and the savings figure is derived from
 * them. In auth mode, set through newInstance, the toolbar is swapped for a standalone back button
 * and extra savings text is shown. Tapping a card restyles both cards through selectMonthly or
 * selectDaily and records the choice in isMonthlySelected. button_continue then passes that choice
 * to subscriptionSelected. In one company build, picking daily first opens a confirmation dialog.
 */
package com.garvotix.music.profile.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.util.ThemeUtils
import kotlinx.android.synthetic.main.dialog_subscription_change.view.*
import kotlinx.android.synthetic.main.fragment_change_subscription.*
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The price list arrives through the constructor rather than through arguments, so the lint check
 * for fragments with a no-argument constructor is silenced.
 */
@SuppressLint("ValidFragment")
class FragmentChangeSubscription(private val availableSubs: ArrayList<SubPrice>?) : Fragment(),
    KoinComponent {

    companion object {

        /**
         * The arguments bundle stays empty. isAuthorization is written to the companion field, so
         * the latest call sets auth mode for every instance of this fragment.
         */
        fun newInstance(
            isAuthorization: Boolean,
            subPrices: ArrayList<SubPrice>?
        ): FragmentChangeSubscription {
            val args = Bundle()
            val fragment = FragmentChangeSubscription(subPrices)
            fragment.arguments = args
            isAuth = isAuthorization
            return fragment
        }

        /**
         * This flag is shared by all instances and read in onViewCreated and in the dialog's
         * cancel handler.
         */
        private var isAuth = false
    }

    private val themeUtils: ThemeUtils by inject()

    /**
     * This is called with MONTHLY or DAILY when continue is tapped; while it is null, continue
     * does nothing.
     */
    var subscriptionSelected: ((SubPriceType) -> Unit)? = null
    /**
     * This starts as true to match the selectMonthly call in onViewCreated. Only the card click
     * handlers change it.
     */
    private var isMonthlySelected = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        // If the fragment already holds a view, that view is returned instead of being inflated
        // again.
        return view ?: inflater.inflate(R.layout.fragment_change_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first entry with a matching subtype wins. A null list or a missing entry gives a
        // price of 0.
        val monthlySub = availableSubs?.firstOrNull { it.subtype == "month" }?.price ?: 0
        // For example, a daily price of 1000 and a monthly price of 20000 give a profit of
        // 1000*30-20000 = 10000. With no daily entry, profit becomes minus the monthly price.
        val dailySub = availableSubs?.firstOrNull { it.subtype == "day" }?.price ?: 0
        // Savings of the monthly subscription compared to 30 daily payments
        val profit = dailySub * 30 - monthlySub

        toolbar.setNavigationIcon(R.drawable.ic_left_arrow_light)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // TODO: Find better way to use currency
        val currencyName = getString(R.string.currency_name_sum)
        // In auth mode this title is replaced below by the free-period text.
        title.text = String.format(
            getString(R.string.profile_subscription_monthly_allowing_to_save),
            profit,
            currencyName
        )
        monthly_price.text = String.format("%d %s", monthlySub, currencyName)
        daily_price.text = String.format("%d %s", dailySub, currencyName)
        // Both percent labels are formatted with the same SubStatus.monthSubBenefit value, in
        // different wording.
        monthly_percent.text = String.format(
            getString(R.string.profile_subscription_more_profitable),
            SubStatus.monthSubBenefit()
        )
        daily_percent.text = String.format(
            getString(R.string.profile_subscription_more_expensive),
            SubStatus.monthSubBenefit()
        )

        // Auth mode hides the appbar and toolbar and uses back_button instead. bringToFront keeps
        // the button drawn above sibling views.
        if (isAuth) {
            title.text = getString(R.string.auth_sub_you_have_free_period)
            subtitle.visibility = View.VISIBLE
            tv_you_will_save.visibility = View.VISIBLE
            tv_you_will_save.text = String.format(
                getString(R.string.auth_sub_yu_will_save),
                profit,
                currencyName
            )
            appbar.visibility = View.GONE
            toolbar.visibility = View.GONE
            back_button.visibility = View.VISIBLE
            back_button.setImageResource(
                themeUtils.getDrawable(
                    view.context,
                    R.attr.auth_left_arrow
                )
            )
            back_button.setOnClickListener {
                activity?.onBackPressed()
            }
            back_button.bringToFront()
        }

        // The card is restyled first, then the flag is updated so continue reports MONTHLY.
        ll_monthly.setOnClickListener {
            selectMonthly()
            isMonthlySelected = true
        }

        // AlertDialog.show does not block, so isMonthlySelected becomes false right after the
        // dialog opens, whatever the user later answers.
        ll_daily.setOnClickListener {
            selectDaily()
            if (BuildConfig.COMPANY == CompanyName.BEELINE)
                showDialog()
            isMonthlySelected = false
        }

        // Monthly is the highlighted card when the screen first appears.
        selectMonthly()

        button_continue.setOnClickListener {
            if (isMonthlySelected) {
                subscriptionSelected?.invoke(SubPriceType.MONTHLY)
            } else {
                subscriptionSelected?.invoke(SubPriceType.DAILY)
            }
        }
    }

    /**
     * This highlights the monthly card with theme colours and the selected border, and greys out
     * the daily card. The context!! calls require the fragment to be attached. It changes only
     * views, not isMonthlySelected.
     */
    private fun selectMonthly() {
        subtitle.setText(R.string.auth_sub_subtitle_monthly)
        monthly_icon.setImageResource(R.drawable.ic_subscription_monthly)
        ll_monthly.background = ContextCompat.getDrawable(
            context!!,
            R.drawable.bg_subscription_borders_selected
        )
        monthly_title.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.text_color
            )
        )
        monthly_price.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.text_color
            )
        )
        monthly_percent.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.colorAccent
            )
        )
        daily_icon.setImageResource(R.drawable.ic_subscription_daily_unselected)
        ll_daily.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        daily_title.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
        daily_price.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
        daily_percent.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
    }

    /**
     * This mirrors selectMonthly: the daily card gets the selected border and theme colours, and
     * the monthly card turns grey.
     */
    private fun selectDaily() {
        subtitle.setText(R.string.auth_sub_subtitle_daily)
        monthly_icon.setImageResource(R.drawable.ic_subscription_monthly_unselected)
        ll_monthly.background =
            ContextCompat.getDrawable(context!!, R.drawable.bg_subscription_borders)
        monthly_title.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
        monthly_price.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
        monthly_percent.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.gray,
                null
            )
        )
        daily_icon.setImageResource(R.drawable.ic_subscription_daily)
        ll_daily.background = ContextCompat.getDrawable(
            context!!,
            R.drawable.bg_subscription_borders_selected
        )
        daily_title.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.text_color
            )
        )
        daily_price.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.text_color
            )
        )
        daily_percent.setTextColor(
            themeUtils.getColor(
                context!!,
                R.attr.colorAccent
            )
        )
    }

    /**
     * This confirms the switch to daily. The builder is wrapped in the dark theme, and the
     * dialog's layout supplies the title and both buttons.
     */
    private fun showDialog() {
        val mDialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                activity,
                R.style.AppTheme_Dark
            )
        )
        val mDialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_subscription_change, null)
        val bSignIn = mDialogView.findViewById<TextView>(R.id.button_yes)
        val bCancel = mDialogView.findViewById<Button>(R.id.of_course_no)

        mDialogBuilder.setView(mDialogView)
        val mAlertDialog = mDialogBuilder.create()

        // The dialog title uses the same monthly benefit value as the percent labels.
        val title = String.format(
            getString(R.string.profile_subscription_change_title),
            SubStatus.monthSubBenefit()
        )
        mDialogView.title.text = title
        // This button only closes the dialog, so the daily selection stays in place.
        bSignIn.setOnClickListener {
            mAlertDialog.dismiss()
        }

        // Outside auth mode, cancelling closes the dialog and leaves the screen. In auth mode it
        // restyles the monthly card, but isMonthlySelected keeps the value set by the daily click.
        bCancel.setOnClickListener {
            mAlertDialog.dismiss()
            if (!isAuth)
                activity?.onBackPressed()
            else selectMonthly()
        }

        mAlertDialog.show()
    }

}
