/*
 * Shows the bonus screen for a signed-in user, driven by the activity-scoped VmBonus. The stored
 * bonus status decides the date line and whether the activate button is enabled, while the
 * observed activation state changes the button label and the progress bar. onViewCreated applies
 * the stored status once, wires the rules link, and then observes activation state, re-reading the
 * stored status on each change. setButtonEnabled is the only place that styles and enables the
 * button, and it runs both at start and from the observer, so the two paths stay consistent.
 */
package com.garvotix.music.bonus.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.BonusState
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentGetBonusAuthorized : Fragment() {
    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so its activation state
     * and prefs are the same ones any other fragment of that activity sees.
     */
    private val vmBonus by sharedViewModel<VmBonus>()
    private val themeUtils: ThemeUtils by inject()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_get_bonus_authorized, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Status is read from prefs once here; a null status leaves the button disabled and the
        // date line untouched, because the when below falls through to else.
        val bonusStatus = vmBonus.prefs.getBonusStatus()
        // This runs before the observer is registered, so the button is styled even if activation
        // state has no value yet; a null activation state does not block enabling.
        setButtonEnabled(bonusStatus?.state, vmBonus.activationState().value)
        when (bonusStatus?.state) {
            BonusState.PENDING -> {
                val bonusDateFor = requireView().findViewById<TextView>(R.id.bonus_date_for)
                bonusDateFor.setText(R.string.bonus_request_was_sent)
            }
            BonusState.ACTIVE,
            BonusState.AVAILABLE -> {
                val daysLeft = bonusStatus.daysLeft
                // A stored daysLeft of 0 is shown as 30, so this call never hides the date line;
                // any other value, for example 12, is shown as it is.
                setNextActivationInNDays(if (daysLeft == 0) 30 else daysLeft)
            }
            // Do nothing
            else -> {
            }
        }

        val firstPart = requireContext().getString(R.string.bonus_continuing_you_agree_1)
        val linkText = requireContext().getString(R.string.bonus_continuing_you_agree_2)
        val rulesView = requireView().findViewById<TextView>(R.id.rules_textview)

        // Tapping the linked part of the rules text opens the rules page in a browser through the
        // host activity; nothing starts if the fragment is detached.
        LinkTextViewHelper.makeLink(requireContext(), rulesView, firstPart, linkText) {
            val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://music.operator.example/about/rules4g"))
            activity?.startActivity(browserIntent)
        }



        // The view lifecycle ties this callback to the view, so it stops when the view is
        // destroyed; LiveData also replays its current value on registration, so this runs at once
        // if a state is already set. Prefs are re-read because activation can change the stored
        // status.
        vmBonus.activationState().observe(viewLifecycleOwner, Observer { authState ->
            run {
                val bonus = vmBonus.prefs.getBonusStatus()
                setButtonEnabled(bonus?.state, vmBonus.activationState().value)
                when (authState) {
                    // A failed attempt restores the normal all-caps title and hides the spinner;
                    // the enabled state was already recomputed above.
                    VmBonus.ActivationState.FAILED -> {
                        requireView().findViewById<Button>(R.id.get_bonus_button).setText(R.string.bonus_banner_title)
                        requireView().findViewById<Button>(R.id.get_bonus_button).isAllCaps = true
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.activate_progressbar)
                        progressBar.visibility = View.GONE
                    }
                    // While activating, the label becomes a sentence-case wait message and the
                    // spinner shows; setButtonEnabled has already disabled the button for this
                    // state.
                    VmBonus.ActivationState.IN_PROGRESS -> {
                        requireView().findViewById<Button>(R.id.get_bonus_button).setText(R.string.profile_subscription_just_moment)
                        requireView().findViewById<Button>(R.id.get_bonus_button).isAllCaps = false
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.activate_progressbar)
                        progressBar.visibility = View.VISIBLE
                    }
                    else -> {
                        // SUCCESS or no value only hides the spinner and keeps whatever label is
                        // already set.
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.activate_progressbar)
                        progressBar.visibility = View.GONE
                    }
                }
            }
        })
        // Taps reach activateBonus only while setButtonEnabled has left the button enabled.
        requireView().findViewById<Button>(R.id.get_bonus_button).setOnClickListener { vmBonus.activateBonus() }
    }

    /**
     * A days value of 0 hides the date line. Otherwise the second template is formatted with days
     * and put into the first template's %s, and only that inserted part is tinted with the theme
     * accent.
     */
    private fun setNextActivationInNDays(days: Int) {
        if (days == 0) {
            requireView().findViewById<TextView>(R.id.bonus_date_for).visibility = View.GONE
        } else {
            // The whole template has a %s that is filled with the second template,
            // itself formatted with the number of days; that part is highlighted.
            val firsPart =
                    requireContext().getString(R.string.bonus_you_can_activate_next_bonus_in_n_days_1)
            val value =
                    requireContext().getString(R.string.bonus_you_can_activate_next_bonus_in_n_days_2)
            val stringToShow = String.format(value, days)
            val completeString = String.format(firsPart, stringToShow)
            val spannable = SpannableStringBuilder(completeString)

            val accentColor = themeUtils.getColor(requireContext(), R.attr.colorAccent)
            // The span starts where %s sat and covers the inserted text: with a first template
            // "Next in %s." and a second "%d days", days 12 gives "12 days" with %s at index 8, so
            // indices 8 to 15 are tinted. This holds only if the text before %s formats to itself,
            // with no other specifiers.
            spannable.setSpan(
                    ForegroundColorSpan(accentColor),
                    firsPart.indexOf("%s"),
                    stringToShow.length + firsPart.indexOf("%s"),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            val bonusDateFor = requireView().findViewById<TextView>(R.id.bonus_date_for)
            bonusDateFor.text = spannable
            bonusDateFor.visibility = View.VISIBLE
        }
    }

    /**
     * The button is enabled only for an AVAILABLE bonus whose activation is neither in progress
     * nor done; every other case, including a null bonus state, gets the disabled look and
     * isEnabled false.
     */
    private fun setButtonEnabled(bonusState: BonusState?, activationState: VmBonus.ActivationState?) {
        if (bonusState == BonusState.AVAILABLE && activationState != VmBonus.ActivationState.IN_PROGRESS && activationState != VmBonus.ActivationState.SUCCESS) {
            requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), R.drawable.button_shape)
            requireView().findViewById<Button>(R.id.get_bonus_button).setTextColor(themeUtils.getColor(requireContext(), R.attr.button_text_color))
            requireView().findViewById<Button>(R.id.get_bonus_button).isEnabled = true
        } else {
            // API 21 and up use a fixed disabled drawable; older versions first resolve the
            // drawable resource from a theme attribute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), R.drawable.button_disabled_shape)
            } else {
                requireView().findViewById<Button>(R.id.get_bonus_button).background = ContextCompat.getDrawable(requireContext(), themeUtils.getDrawable(requireContext(), R.attr.disabled_button_drawable))
            }
            requireView().findViewById<Button>(R.id.get_bonus_button).setTextColor(Color.rgb(51, 51, 51))
            requireView().findViewById<Button>(R.id.get_bonus_button).isEnabled = false
        }
    }
}
