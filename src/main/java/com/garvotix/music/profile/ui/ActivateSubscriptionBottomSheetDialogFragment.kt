/*
 * Offers a switch to the monthly subscription in a bottom sheet that opens fully expanded. When
 * the view is created, the sheet chooses its background from the stored theme and shows the
 * monthly benefit in the title, or hides the title when there is none. It also observes the view
 * model's subscription change state. While a change is in progress the button is relabelled, and
 * the sheet dismisses itself when the change is done. Tapping activate asks the view model to
 * select MONTHLY, and the result comes back only through that observed state.
 */
package com.garvotix.music.profile.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.profile.vm.VmActivityUserProfile
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class ActivateSubscriptionBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Shared with the host activity, so the selection made here and its state changes are visible
     * to the rest of the profile screen.
     */
    private val vm by sharedViewModel<VmActivityUserProfile>()
    private val prefs by inject<Prefs>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_subscription_activate, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The behaviour is configured on show because the sheet's container view can be looked up
        // only then. skipCollapsed makes a downward drag hide the sheet rather than stop at a
        // collapsed height.
        dialog.setOnShowListener {
            val view = dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(view)
            behavior.skipCollapsed = true
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun getTheme() = R.style.BottomSheetDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any stored theme value other than "light" gets the dark background.
        if (prefs.theme == "light") {
            requireView().findViewById<LinearLayout>(R.id.ll_activate)
                    .background = ContextCompat.getDrawable(view.context, R.drawable.rounded_corners_dialog_light)
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_activate)
                    .background = ContextCompat.getDrawable(view.context, R.drawable.rounded_corners_dialog_dark)
        }
        val benefit = vm.monthlySubscriptionBenefit()
        // For example, a benefit of 5000 is formatted into the title with the currency name. A
        // benefit of zero or less hides the title.
        if (benefit > 0) {
            requireView().findViewById<TextView>(R.id.title)
                    .text = String.format(getString(R.string.profile_subscription_activate_monthly), benefit, getString(R.string.currency_name_sum))
        } else {
            requireView().findViewById<TextView>(R.id.title)
                    .visibility = View.GONE
        }
        // The observer is tied to viewLifecycleOwner, so it stops with the view. States other than
        // IN_PROGRESS and DONE leave the sheet unchanged.
        vm.subscriptionChangeState()
                .observe(viewLifecycleOwner, Observer {
                    when (it) {
                        VmActivityUserProfile.ChangeSubscriptionState.IN_PROGRESS -> requireView().findViewById<Button>(R.id.button_activate)
                                ?.setText(R.string.profile_subscription_just_moment)
                        VmActivityUserProfile.ChangeSubscriptionState.DONE -> dismiss()
                        else -> {
                        }
                    }
                })
        requireView().findViewById<Button>(R.id.button_activate).setOnClickListener { vm.selectSubscription(SubPriceType.MONTHLY) }
    }
}
