/*
 * Renders the user profile screen and wires its controls: onCreateView inflates the layout, then
 * onViewCreated attaches listeners that either write straight to Prefs or delegate to the shared
 * VmActivityUserProfile, and subscribes to the view model's LiveData. Each authentication change
 * runs setUserInfo, which fills the phone field and then setSubscriptionInfo. That method hands
 * the current status, type and period to three configure methods, which set the status line, the
 * description text and the change or renew buttons. Separate view model flags trigger a redraw
 * after a status refresh and a dialog when renewal is not possible, while BuildConfig.COMPANY
 * picks per-build links, dial codes and test entries.
 */
package com.garvotix.music.profile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.analytics.ABTestHelper
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Languages
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.data.legacy.entity.SubStatusType
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.profile.vm.VmActivityUserProfile
import kotlinx.android.synthetic.main.fragment_user_profile.view.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Every view lookup outside onViewCreated goes through the nullable fragment view, so redraws that
 * run after the view is destroyed do nothing instead of throwing.
 */
class FragmentUserProfile : Fragment() {
    /**
     * Scoped to the host activity through sharedViewModel, so the subscription flags and
     * selections it holds are the same object other fragments of that activity see, and they
     * outlive this fragment being replaced.
     */
    val vm by sharedViewModel<VmActivityUserProfile>()
    val prefs by inject<Prefs>()
    private val themeUtils by inject<ThemeUtils>()
    /**
     * Context taken from Koin; used for strings, drawables and toasts, while dialogs are built on
     * the activity wrapped in a theme.
     */
    val currContext by inject<Context>()
    private val networkUtils by inject<NetworkUtils>()
    private val internetModeUtils by inject<InternetModeUtils>()
    private var subscriptionIsSelectable: Boolean = false
    /**
     * Time of the last accepted renew tap; starting at 0 means the first tap always passes the
     * check, since 0 plus the period is far below the current time.
     */
    private var lastRenewButtonClickTimestamp: Long = 0
    /**
     * Window after an accepted renew tap during which later taps are ignored.
     */
    private val RENEW_BUTTON_CLICKABLE_PERIOD_MS = 3 * 1000L


    companion object {
        /**
         * Attaches an empty Bundle so arguments is non-null for code that reads it.
         */
        fun newInstance(): FragmentUserProfile {
            val args = Bundle()
            val f = FragmentUserProfile()
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens the change screen with an ArrayList copy of the available subscriptions, or an
        // empty list when the view model returns null.
        view.subscription_change.setOnClickListener {
            val fragment = FragmentChangeSubscription.newInstance(
                false, vm.availableSubscriptions()?.let { ArrayList(it) } ?: ArrayList()
            )
            // On a pick, the choice goes to the view model first and only then is the back stack
            // popped, returning to this screen.
            fragment.subscriptionSelected = {
                vm.selectSubscription(it)
                activity?.onBackPressed()
            }

            // Replaced inside fragment_container and added to the back stack so Back returns here;
            // commitAllowingStateLoss lets the commit run even after state was saved, and the
            // transaction can then be lost on restore.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragment_container, fragment, fragment::class.java.name)
                ?.addToBackStack(null)
                ?.commitAllowingStateLoss()
        }
        view.logout_button.setOnClickListener(LogoutClickListener(this))

        // The update row shows if either the in-memory AppUpdater flag or the stored pref says an
        // update is available.
        if (AppUpdater.isUpdateAvailable || prefs.getUpdateInstallAvailable()) {
            view.version_update.visibility = View.VISIBLE
        } else {
            view.version_update.visibility = View.GONE
        }

        view.version_update.setOnClickListener {
            AppUpdater.checkUpdate(false, activity as Activity)
        }

        view.login_button.setOnClickListener {
            // Login runs only when the returned flag is false; when it is true the helper is
            // expected to have shown its own toast.
            val isInternetModeEnabled = internetModeUtils.showInternetModeToastIfNeed()
            if (!isInternetModeEnabled) {
                vm.login()
            }
        }

        // Stored language code mapped to its display label for the row.
        val languages = vm.language()
        view.language_textview.text = languageToPresent(languages)
        view.change_language_button.setOnClickListener {
            val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Light))
            // Each entry is indexed as a pair: index 0 is the code passed to setLanguage, index 1
            // is the label shown in the list.
            val avaliableLangs = Languages(currContext).getAvaliableLanguages()

            builder.setTitle(R.string.user_profile_change_language)
            builder.setItems(avaliableLangs.map { it[1] as CharSequence }.toTypedArray(),
                DialogInterface.OnClickListener { di, which ->
                    try {
                        // Recreating the activity after saving the language reloads its views; if
                        // setLanguage throws IllegalArgumentException, the activity is not
                        // recreated and a toast shows the current language instead.
                        vm.setLanguage(view.context, avaliableLangs[which][0])
                        activity?.recreate()
                    } catch (e: IllegalArgumentException) {
                        Toast.makeText(currContext, vm.language().toString(), Toast.LENGTH_SHORT).show()
                        Timber.e(e)
                    }
                })
            builder.show()
        }

        // Test-only block: builds a list of label and hash entries for a dialog. The first two
        // entries are added in every build; the rest depend on COMPANY, with DEVELOP getting the
        // union of the two operator sets and any other value only the first two.
        if (BuildConfig.TEST_HE) {
            view.add_header_button.visibility = View.VISIBLE

            val headers = arrayListOf<HEPhoneHashPair>()
            headers.add(HEPhoneHashPair("Don't add", ""))
            headers.add(HEPhoneHashPair("Not valid", "123456"))
            when (BuildConfig.COMPANY) {
                CompanyName.KCELL -> {
                    headers.add(HEPhoneHashPair("77700000001", "RitV8ttxR+rBuA=="))
                    headers.add(HEPhoneHashPair("77700000002", "RizW4favKyYUnnO3J"))
                }
                CompanyName.BEELINE -> {
                    headers.add(HEPhoneHashPair("998900000001", "tGzXgQY8TTAeToyo"))
                    headers.add(HEPhoneHashPair("998900000002", "tGrUrs51QE2jMspz"))
                }
                CompanyName.DEVELOP -> {
                    headers.add(HEPhoneHashPair("77700000001", "RitV8ttxR+rBuA=="))
                    headers.add(HEPhoneHashPair("77700000002", "RizW4favKyYUnnO3J"))
                    headers.add(HEPhoneHashPair("998900000001", "tGzXgQY8TTAeToyo"))
                    headers.add(HEPhoneHashPair("998900000002", "tGrUrs51QE2jMspz"))
                }
                else -> {}
            }
            // Shows the label of the entry whose hash equals the stored header value, or "empty"
            // when none matches.
            view.header_textview.text = headers.firstOrNull { it.hash == prefs.getHeHeaderToAdd() }?.phone ?: "empty"
            view.add_header_button.setOnClickListener {
                val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Light))
                builder.setTitle("Add header")
                builder.setItems(headers.map { "${it.phone}: ${it.hash}" }.toTypedArray(),
                    DialogInterface.OnClickListener { di, which ->
                        try {
                            // A pick first clears the stored MSISDN hash, then stores the chosen
                            // entry's hash and shows its label.
                            prefs.setMSISDNHash(null)
                            prefs.setHeHeaderToAdd(headers[which].hash)
                            view.header_textview.text = headers[which].phone
                        } catch (e: IllegalArgumentException) {
                            e.printStackTrace()
                        }
                    })
                builder.show()
            }
        }

        view.select_genres_button.setOnClickListener {
            vm.selectGenres()
        }

        // Seeded from prefs before the listener is attached, so this initial set does not run the
        // listener.
        view.offline_switch.isChecked = prefs.isOffline()
        view.offline_switch.setOnCheckedChangeListener { _, _ ->
            // only a user tap toggles the setting; other changes are reset to the stored value
            if (view.offline_switch.isPressed) {
                // Flips the stored value instead of copying the listener's state, so each tap
                // changes the pref exactly once.
                prefs.setOffline(!prefs.isOffline())
            } else {
                if (view.offline_switch.isChecked != prefs.isOffline()) {
                    view.offline_switch.isChecked = prefs.isOffline()
                }
            }

        }
        val theme = prefs.getTheme()
        // Only the stored value "dark" checks the switch; any other value leaves it unchecked.
        view.theme_switch.isChecked = theme == "dark"

        view.theme_switch.setOnCheckedChangeListener { _, isChecked ->
            if (view.theme_switch.isPressed) {
                // Shadows the outer theme read at setup with the value just chosen.
                val theme = if (isChecked) "dark" else "light"
                prefs.setTheme(theme)
                Analytics.Settings.themeChanged()
                // The runnable is posted 300 ms later on a Handler bound to the current thread's
                // looper, which is the main thread here.
                Handler().postDelayed(
                    ThemeSwitchRunnable(
                        this
                    ), 300
                )
            }
        }

        // Only "light" picks the light divider; "dark" or any other value falls to the dark one.
        if (prefs.getTheme() == "light") {
            view.profile_layout.setDividerDrawable(
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.list_divider_light
                )
            )
        } else {
            view.profile_layout.setDividerDrawable(
                ContextCompat.getDrawable(
                    currContext,
                    R.drawable.list_divider_dark
                )
            )
        }

        //set color programmatically
        val color = themeUtils.getColor(view.context, R.attr.text_color)
        // Colors come from theme attributes at runtime, so they follow whichever theme the
        // activity was created with.
        val arrowColor = themeUtils.getColor(view.context, R.attr.more_text_color_gray)
        view.theme_switch.setTextColor(color)
        view.offline_switch.setTextColor(color)

        view.change_language_arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP)
        view.select_genres_arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP)
        view.about_arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP)
        view.feedback_arrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP)

        // Runs setUserInfo on every emission regardless of its value; LiveData also delivers any
        // current value when the view lifecycle starts, which fills the screen on first display.
        vm.isAuthenticated.observe(viewLifecycleOwner, Observer {
            setUserInfo()
        })

        // Only an explicit true opens the dialog; false and null are ignored.
        vm.showCannotRenewSubscription().observe(viewLifecycleOwner, Observer {
            if (it == true) {
                showCannotRenew()
            }
        })

        // On true, the section is redrawn first and only then acknowledged to the view model, with
        // the progress bar hidden last.
        vm.subStatusNeedUpdate.observe(viewLifecycleOwner, Observer {
            if (it) {
                setSubscriptionInfo()

                vm.subscriptionStatusUpdated()
                subscriptionIsSelectable = true
                view.change_subscription_progressbar.visibility = View.GONE
            }
        })

        subscriptionIsSelectable = true

        view.about_button.setOnClickListener { vm.showAbout() }
        view.feedback_button.setOnClickListener { vm.showFeedback() }

        view.toolbar.setNavigationIcon(R.drawable.ic_left_arrow_light)
        view.toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // Formats the version name and code, e.g. name 1.2.3 and code 45 give "1.2.3 (45)".
        view.version_text.text = String.format("%s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        // Mirrors the activity's player view visibility into the stub whenever player state is
        // non-null; the stub is GONE if the activity or that view is absent.
        vm.playerState.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                view.player_stub.visibility = (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility
                    ?: View.GONE)
            }
        })
        // Same lookup once at setup, so the stub is right before the first player state arrives.
        view.player_stub.visibility = (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility
            ?: View.GONE)

        // Passes the scroll delta, e.g. moving from 100 to 140 passes 40 and scrolling back from
        // 140 to 100 passes -40.
        view.scrollview.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            networkUtils.showInternetModeMessage(scrollY - oldScrollY)
        }

        // Local counter captured by the click lambda, so it restarts at zero each time the view is
        // created; from the tenth tap onward every tap shows the A/B config value and
        // participation flag.
        var tapCounter = 0
        view.version_text.setOnClickListener {
            tapCounter++
            if (tapCounter >= 10) {
                Toast.makeText(
                    currContext,
                    //ab test
                    "AB: ${ABTestHelper.MonthlyTariffAsDefault.getRemoteConfigValue()}, ${ABTestHelper.MonthlyTariffAsDefault.needParticipate()}\n" +
                            "Branch: 40ee684c\nBuild timestamp: 2020-07-22 08:23:43",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun languageToPresent(lang: String): String {
        // Looks up the entry whose code matches and returns its label, or "Undefined" when no
        // entry matches.
        val avaliableLangs = Languages(currContext).getAvaliableLanguages()
        return avaliableLangs.firstOrNull { it[0] == lang }?.get(1) ?: "Undefined"
    }

    private fun setUserInfo() {
        val phone = vm.phone()
        // A null phone is treated as logged out: the phone, logout, subscription, offline and
        // genres rows are hidden and the login button is shown, and a non-null phone does the
        // reverse.
        val visible = if (phone != null) View.VISIBLE else View.GONE
        for (view in arrayOf(
            view?.findViewById<TextView>(R.id.user_phone_textview),
            view?.findViewById<LinearLayout>(R.id.logout_container),
            view?.findViewById<LinearLayout>(R.id.subscription_container),
            view?.findViewById<RelativeLayout>(R.id.offline_switch_header),
            view?.findViewById<RelativeLayout>(R.id.offline_switch_description),
            view?.findViewById<LinearLayout>(R.id.select_genres_button)
        ))
            // The loop variable shadows the fragment's view property, so this sets each looked-up
            // row and skips any that were not found.
            view?.visibility = visible

        view?.login_button?.visibility = if (phone != null) View.GONE else View.VISIBLE

        // Each phone character replaces the next 'X' in the mask in order, and leftover X's are
        // removed. For example, a mask "+X XX" with phone "123" gives "+1 23", and with phone "12"
        // gives "+1 2X" then "+1 2". Characters beyond the number of X's are dropped.
        var mask = PhoneChecker.mask
        phone?.let {
            for (ch in phone) {
                mask = mask.replaceFirst('X', ch)
            }
            view?.findViewById<TextView>(R.id.user_phone_textview)?.text = mask.replace("X", "")
        } ?: run {
            view?.findViewById<TextView>(R.id.user_phone_textview)?.text = ""
        }

        // Every authentication change also redraws the subscription section.
        setSubscriptionInfo()
    }

    private fun setSubscriptionInfo() {
        // Resets the trial and stopped texts to GONE first, so each redraw starts clean. It then
        // runs the three configure methods and adds status-specific text last.
        val subscriptions = vm.availableSubscriptions()

        view?.subscription_trial_textview?.visibility = View.GONE
        view?.subscription_stopped_description?.visibility = View.GONE

        val currentSubPeriodType = vm.currentSubPeriodType()

        // Destructured as (type, status) from the view model's pair.
        val (subscriptionStatusType, subscriptionStatus) = vm.currentSubscription()

        val subscriptionIsMonthly = currentSubPeriodType == "month"
        // Null when the list is null or has no entry with subtype "month".
        val monthlySubPrice = subscriptions?.find { it.subtype == "month" }?.price

        configureYourActiveSubscription(subscriptionStatus, subscriptionStatusType, currentSubPeriodType)
        configureCurrentSubscriptionDescriptionText(subscriptionStatus, subscriptionStatusType, subscriptions)
        configureSubscriptionChangeButton(
            subscriptionStatus,
            subscriptionStatusType,
            subscriptions,
            subscriptionIsMonthly,
            monthlySubPrice
        )

        when (subscriptionStatus) {
            SubStatusStatus.NO_SUBSCRIPTION -> {
            }
            // Suspended-for-funds and stopped share the same replenish message and both hide the
            // trial date.
            SubStatusStatus.SUSPEND_SUBSCRIPTION_NO_MONEY, SubStatusStatus.STOPPED_SUBSCRIPTION -> {
                view?.subscription_stopped_description?.setText(R.string.profile_subscription_replenish_your_account)
                view?.subscription_stopped_description?.visibility = View.VISIBLE
                view?.subscription_trial_textview?.visibility = View.GONE
            }
            SubStatusStatus.ACTIVE_SUBSCRIPTION -> {
                when (subscriptionStatusType) {
                    SubStatusType.STANDARD -> {
                        // A positive value means trial end is still in the future, e.g. one day
                        // ahead gives 86400. In that case the debit date is shown on a new line as
                        // dd.MM.yyyy in the device locale; otherwise the text is set to null and
                        // hidden.
                        val fT = if (getTrialSec() > 0) {
                            val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                            "${currContext.getString(R.string.profile_subscription_date_of_debit)}" +
                                    "${System.lineSeparator()}${formatter.format(Date(vm.trialEnd()))}"
                        } else {
                            null
                        }

                        view?.subscription_trial_textview?.apply {
                            text = fT
                            visibility = if (fT == null) View.GONE else View.VISIBLE
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun configureYourActiveSubscription(
        subStatus: SubStatusStatus,
        subType: SubStatusType,
        currentSubPeriod: String
    ) {
        // The checks run in order, and the first match wins: no subscription, not active, bundle
        // in one build, trial, then period.
        if (subStatus == SubStatusStatus.NO_SUBSCRIPTION) {
            view?.your_active_subscription_textview?.visibility = View.GONE
            view?.subscription_status_icon?.visibility = View.GONE
            return
        }

        view?.your_active_subscription_textview?.visibility = View.VISIBLE
        view?.subscription_status_icon?.visibility = View.VISIBLE

        if (subStatus != SubStatusStatus.ACTIVE_SUBSCRIPTION) {
            view?.your_active_subscription_textview?.setText(R.string.user_profile_subscription_suspended)
            view?.subscription_status_icon?.setImageDrawable(
                AppCompatResources.getDrawable(
                    currContext,
                    R.drawable.ic_subscription_stopped
                )
            )
            return
        }

        //active subscription
        if (BuildConfig.COMPANY == CompanyName.KCELL && subType == SubStatusType.BUNDLE) {
            // Reached only when COMPANY matches this one value and the type is BUNDLE; in any
            // other build a BUNDLE subscription falls through to the trial and period checks
            // below.
            view?.your_active_subscription_textview?.setText(R.string.profile_your_active_is_bundle)
            view?.subscription_status_icon?.setImageDrawable(
                AppCompatResources.getDrawable(
                    currContext,
                    R.drawable.ic_subscription_daily
                )
            )
            return
        }

        // A running trial takes precedence over the period, so a monthly trial still shows the
        // free label.
        if (getTrialSec() > 0) {
            view?.your_active_subscription_textview?.setText(R.string.profile_your_subcription_free)
            view?.subscription_status_icon?.setImageDrawable(
                AppCompatResources.getDrawable(
                    currContext,
                    R.drawable.ic_subscription_trial
                )
            )
        } else {
            // "day" and unknown periods both use the daily icon but get different texts.
            when (currentSubPeriod) {
                "month" -> {
                    view?.your_active_subscription_textview?.setText(R.string.profile_your_active_is_monthly)
                    view?.subscription_status_icon?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            currContext,
                            R.drawable.ic_subscription_monthly
                        )
                    )
                }
                "day" -> {
                    view?.your_active_subscription_textview?.setText(R.string.profile_your_active_is_daily)
                    view?.subscription_status_icon?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            currContext,
                            R.drawable.ic_subscription_daily
                        )
                    )
                }
                else -> {
                    view?.your_active_subscription_textview?.setText(R.string.profile_your_subscription_is_active)
                    view?.subscription_status_icon?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            currContext,
                            R.drawable.ic_subscription_daily
                        )
                    )
                }
            }
        }
    }


    private fun configureCurrentSubscriptionDescriptionText(
        subStatus: SubStatusStatus,
        subType: SubStatusType,
        availableSubs: List<SubPrice>?
    ) {

        // Null or blank text hides the view without clearing its old text; any other text is set
        // and shown.
        fun setTextAndVisibility(text: String?) {
            if (text.isNullOrBlank()) {
                view?.subscription_description_textview?.visibility = View.GONE
            } else {
                view?.subscription_description_textview?.text = text
                view?.subscription_description_textview?.visibility = View.VISIBLE
            }
        }

        //no active subscription
        if (subStatus != SubStatusStatus.ACTIVE_SUBSCRIPTION) {
            // Only an active subscription gets a description; suspended, stopped and none all hide
            // it.
            setTextAndVisibility(null)
            return
        }

        //active subscription
        var descriptionText: String? = null
        when (subType) {
            SubStatusType.STANDARD -> {
                val currSubtype = vm.currentSubPeriodType()
                val monthlySubPrice = availableSubs?.find { it.subtype == "month" }?.price
                val sumName = currContext.getString(R.string.currency_name_sum)
                // The price for the current period decides the text. With no matching entry or a
                // null list, the text stays null and the default below is used. Monthly shows one
                // of two priced texts depending on whether a trial is running. Daily shows the
                // savings text when a monthly offer exists, otherwise "price currency", e.g. 5
                // gives "5 " plus the currency name. Any other period yields null.
                availableSubs
                    ?.find { it.subtype == currSubtype }
                    ?.price
                    ?.let { subPrice ->
                        descriptionText = when (currSubtype) {
                            "month" -> if (getTrialSec() > 0)
                                String.format(
                                    currContext.getString(R.string.profile_subscription_after_the_end_monthly),
                                    subPrice,
                                    sumName
                                )
                            else String.format(
                                currContext.getString(R.string.auth_sub_end_subtitle_monthly),
                                subPrice,
                                sumName
                            )
                            "day" -> if (monthlySubPrice != null)
                                String.format(
                                    currContext.getString(R.string.auth_sub_yu_will_save),
                                    vm.monthlySubscriptionBenefit(),
                                    sumName
                                )
                            else "$subPrice $sumName"
                            else -> null
                        }
                    }
                if (descriptionText == null) {
                    descriptionText =
                        currContext.getString(R.string.user_profile_subscription_active_description)
                }
            }
            // Bundles get a fixed text with no price lookup.
            SubStatusType.BUNDLE -> {
                descriptionText = currContext.getString(R.string.user_profile_subscription_active_bundle_description)
            }
        }

        setTextAndVisibility(descriptionText)
    }

    private fun configureSubscriptionChangeButton(
        subStatus: SubStatusStatus,
        subType: SubStatusType,
        availableSubs: List<SubPrice>?,
        subscriptionIsMonthly: Boolean,
        monthlySubPrice: Int?
    ) {
        //hide button if subscription not exist
        when (subStatus) {
            // Suspended or stopped: the change button is hidden and renew is shown. A renew tap is
            // accepted only if more than 3000 ms have passed since the last accepted one, e.g.
            // after one at 10000, a tap at 12500 is ignored and one at 13001 is accepted. The
            // listener is replaced on each redraw, but the timestamp field keeps the throttle
            // across redraws.
            SubStatusStatus.SUSPEND_SUBSCRIPTION_NO_MONEY,
            SubStatusStatus.STOPPED_SUBSCRIPTION -> {
                view?.subscription_change?.visibility = View.GONE
                view?.subscription_button_renew_text?.setText(R.string.profile_subscription_renew)
                view?.subscription_button_renew?.visibility = View.VISIBLE
                view?.subscription_button_renew?.setOnClickListener {
                    val now = System.currentTimeMillis()
                    if (lastRenewButtonClickTimestamp + RENEW_BUTTON_CLICKABLE_PERIOD_MS < now) {
                        lastRenewButtonClickTimestamp = now
                        vm.getSubscriptionStatus(true)
                    }
                }
                return
            }
            SubStatusStatus.NO_SUBSCRIPTION -> {
                view?.subscription_change?.visibility = View.GONE
                view?.subscription_button_renew?.visibility = View.GONE
                return
            }
            else -> {
            }
        }

        //hide button if subscription not standard or no available variation
        if (subType != SubStatusType.STANDARD) {
            view?.subscription_change?.visibility = View.GONE
            view?.subscription_button_renew?.visibility = View.GONE
            return
        }
        // A change is offered only when there are at least two options to pick from.
        if (availableSubs.isNullOrEmpty() || availableSubs.size <= 1) {
            view?.subscription_change?.visibility = View.GONE
            view?.subscription_button_renew?.visibility = View.GONE
            return
        }

        //actives subscription
        val shouldMonthlyButtonBeVisible = if (getTrialSec() > 0) {
            !subscriptionIsMonthly && monthlySubPrice != null
        } else {
            !subscriptionIsMonthly
        }
        val shouldDailyButtonBeVisible = !shouldMonthlyButtonBeVisible

        if (shouldMonthlyButtonBeVisible) {
            view?.subscription_button_renew_text?.text = currContext.getString(R.string.profile_subscription_save_on_subscription)
            view?.subscription_button_renew?.visibility = View.VISIBLE
            view?.subscription_button_renew?.setOnClickListener {
                showBottomDialogActivate()
            }
            view?.subscription_change?.visibility = View.GONE
        } else if (shouldDailyButtonBeVisible) {
            view?.subscription_button_renew?.visibility = View.GONE
            // Users in the monthly-default A/B test never see the change button.
            if (ABTestHelper.MonthlyTariffAsDefault.needParticipate()) {
                view?.subscription_change?.visibility = View.GONE
            } else {
                view?.subscription_change?.visibility = View.VISIBLE
            }
        } else {
            view?.subscription_button_renew?.visibility = View.GONE
            view?.subscription_change?.visibility = View.GONE
        }
    }

    /**
     * Milliseconds until trial end divided by 1000 with truncation, e.g. 5500 ms ahead gives 5.
     * The result is zero or negative once the trial has ended.
     */
    private fun getTrialSec() = (vm.trialEnd() - Date().time) / 1000

    private fun showBottomDialogActivate() {
        // If the fragment has no fragment manager, nothing is shown.
        fragmentManager?.let {
            val bottomSheet = ActivateSubscriptionBottomSheetDialogFragment()
            bottomSheet.show(it, bottomSheet.tag)
        }
    }

    private fun showCannotRenew() {
        // The dialog is created before the views are wired, so the already-paid listener can be
        // handed the dialog instance.
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_cannot_renew, null)
        builder.setView(contentView)
        val dialog = builder.create()

        contentView.findViewById<TextView>(R.id.tv_other_methods).apply {
            val text = getString(R.string.profile_subscription_other_payment_methods)
            val content = SpannableString(text)
            // Underlines the whole label.
            content.setSpan(UnderlineSpan(), 0, text.length, 0)
            val companiesWhereAllowedShowOtherPaymentMethods = listOf(
                CompanyName.KCELL,
                CompanyName.BEELINE,
                CompanyName.TCELL
            )
            // The link is shown only for builds whose COMPANY is in the list; elsewhere it is
            // hidden, though the click listener below is still attached.
            if (BuildConfig.COMPANY in companiesWhereAllowedShowOtherPaymentMethods) {
                setText(content)
            } else {
                visibility = View.GONE
            }
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(
                        getOtherPaymentMethods()
                    )
                }
                startActivity(intent)
            }
        }

        contentView.findViewById<TextView>(R.id.tv_already_paid).apply {
            val color = themeUtils.getColor(context, R.attr.colorAccent)
            setTextColor(color)
            setOnClickListener(AlreadyPaidClickListener(dialog))
        }

        contentView.findViewById<TextView>(R.id.button_promised_payment).apply {
            setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    // Uri.encode escapes '*' and '#' in the code, which would otherwise break the
                    // tel: URI, since '#' starts a fragment.
                    data = Uri.parse("tel:" + Uri.encode(getPromisedPaymentNumber()))
                }
                startActivity(intent)
            }
        }

        contentView.findViewById<TextView>(R.id.tv_promised_pay_rules).apply {
            // The helper is given this view, the conditions label and a callback that opens the
            // per-build page.
            LinkTextViewHelper.makeLink(
                this,
                context.getString(R.string.profile_subscription_according_to_conditions)
            ) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(getPromisedPaymentAboutLink())
                }
                activity?.startActivity(intent)
            }
        }

        dialog.show()
    }

    /**
     * The URL is chosen by COMPANY when the link is clicked; any value not listed throws
     * NotImplementedError at that moment.
     */
    private fun getOtherPaymentMethods() = when (BuildConfig.COMPANY) {
        CompanyName.KCELL -> "https://operator-a-topup.example/ru/topup/index"
        CompanyName.BEELINE -> "https://operator-b.example/ru/topup"
        CompanyName.TCELL -> "https://www.operator-c.example/pay.php"
        CompanyName.DEVELOP -> {
            if ("api.music.operator-c.example".contains("kcell")) {
                "https://operator-a-topup.example/ru/topup/index"
            } else {
                "https://operator-b.example/ru/topup"
            }
        }
        else -> throw NotImplementedError()
    }

    /**
     * USSD code dialled for a promised payment, chosen by COMPANY; any value not listed throws
     * NotImplementedError on the click.
     */
    private fun getPromisedPaymentNumber() = when (BuildConfig.COMPANY) {
        CompanyName.KCELL -> "*911*1#"
        CompanyName.BEELINE -> "*141#"
        CompanyName.TCELL -> "*120#"
        CompanyName.MEGAFON -> "*160#"
        CompanyName.ZETMOBILE -> "*550#"
        CompanyName.DEVELOP -> {
            if ("api.music.operator-c.example".contains("kcell")) {
                "*911*1#"
            } else {
                "*141#"
            }
        }
        else -> throw NotImplementedError()
    }

    /**
     * Conditions page for the promised payment, chosen by COMPANY; any value not listed throws
     * NotImplementedError when the link is tapped.
     */
    private fun getPromisedPaymentAboutLink() = when (BuildConfig.COMPANY) {
        CompanyName.KCELL -> "https://www.operator-a.example/ru/product/when-zero"
        CompanyName.BEELINE -> "https://operator-b.example/ru/products/services/doveritelniy-platezh.html"
        CompanyName.TCELL -> "https://www.operator-c.example/services/mobile-payments/temporary-payment.php"
        CompanyName.MEGAFON -> "https://www.operator-d.example/uslugi/vozmozhnosti-pri-nule/doveritelnyy-platezh-layt/#feature" //promise payment
        CompanyName.ZETMOBILE -> "https://operator-e.example/services/post/pomoshch-pri-nule"

        CompanyName.DEVELOP -> {
            if ("api.music.operator-c.example".contains("kcell")) {
                "https://www.operator-a.example/ru/product/when-zero"
            } else {
                "https://operator-b.example/ru/products/services/doveritelniy-platezh.html"
            }
        }
        else -> throw NotImplementedError()
    }

    /**
     * Pairs the label shown in the test header dialog with the hash stored in prefs when that
     * entry is picked.
     */
    inner class HEPhoneHashPair(val phone: String, val hash: String)

}
