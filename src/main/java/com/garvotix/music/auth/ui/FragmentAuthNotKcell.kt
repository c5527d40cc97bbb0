/*
 * Shows the NOT_KCELL screen: a fixed title, a back arrow whose icon follows the current theme,
 * and an enter-another-phone control. Both controls call the activity's onBackPressed, which
 * ActivityAuth hands to VmAuth, so the view model picks the next screen.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.ext.android.inject
import org.koin.standalone.KoinComponent

class FragmentAuthNotKcell : Fragment(), KoinComponent {

    companion object {
        fun newInstance() = FragmentAuthNotKcell().apply {
            arguments = Bundle()
        }
    }

    private val themeUtils: ThemeUtils by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_auth_not_kcell, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title is set in code so the shared auth_title view shows this screen's text.
        requireView().findViewById<TextView>(R.id.auth_title).setText(R.string.auth_title_only_for_subscribers)

        requireView().findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        // The icon is resolved from a theme attribute, so the light and dark themes each get their
        // own drawable.
        requireView().findViewById<ImageView>(R.id.auth_back_button).setImageResource(
            themeUtils.getDrawable(view.context, R.attr.auth_left_arrow)
        )

        // This control does exactly what the back arrow does.
        requireView().findViewById<ImageView>(R.id.enter_another_phone).setOnClickListener {
            activity?.onBackPressed()
        }
    }

}
