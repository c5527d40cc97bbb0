/*
 * Shows the bonus offer to a signed-out user: the button starts sign-in, the rules text links to
 * the rules page in a browser, and the date line always states a fixed 30-day period. It holds no
 * state and uses no view model.
 */
package com.garvotix.music.bonus.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.util.LinkTextViewHelper

class FragmentGetBonusNotAuthorized : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_get_bonus_not_authorized, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        requireView().findViewById<RelativeLayout>(R.id.get_bonus_button).setOnClickListener {
            // This is started through the host activity, so that activity's onActivityResult
            // receives the result, not this fragment's; nothing starts if the fragment is
            // detached.
            activity?.startActivityForResult(Intent(activity, ActivityAuth::class.java), 1)
        }

        val firsPart = requireContext().getString(R.string.bonus_continuing_you_agree_1)
        val linkText = requireContext().getString(R.string.bonus_continuing_you_agree_2)
        val rulesView = requireView().findViewById<TextView>(R.id.rules_textview)
        LinkTextViewHelper.makeLink(requireContext(), rulesView, firsPart, linkText) {
            val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://music.operator.example/about/rules4g"))
            activity?.startActivity(browserIntent)
        }
        val bonusDateFor = requireView().findViewById<TextView>(R.id.bonus_date_for)
        val value = requireContext().getString(R.string.bonus_is_active_for_30_days)
        // Always formatted with 30, the same value the signed-in screen shows when daysLeft is 0.
        val stringToShow = String.format(value, 30)
        bonusDateFor.text = stringToShow
    }
}
