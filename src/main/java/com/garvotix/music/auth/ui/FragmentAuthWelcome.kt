/*
 * Shows the sign-in welcome screen: it inflates the layout, sends continue taps to a VmAuth shared
 * with the host activity, and fills the title from a template. The description text gets a
 * clickable rules link placed where its "%s" marker sits. The back button is hidden when
 * VmAuth.welcomeIsLast() reports true; otherwise it defers to the activity's back handling.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.ThemeUtils
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentAuthWelcome : Fragment(), KoinComponent {

    /**
     * Scoped to the host activity, so the continue click reaches the same VmAuth instance the
     * activity and any sibling auth fragments observe.
     */
    private val vm by sharedViewModel<VmAuth>()
    private val themeUtils by inject<ThemeUtils>()

    companion object {
        fun newInstance(): FragmentAuthWelcome {
            val args = Bundle()
            val fragment = FragmentAuthWelcome()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.continue_button).setOnClickListener { vm.welcomeContinueClick() }

        setDescription()

        requireView().findViewById<TextView>(R.id.auth_title).also {
            // If the fragment is detached, the English template is used; either way the template
            // takes one "%s", filled with the app name.
            val titleReplacement = context?.getString(R.string.auth_welcome_template) ?: "Welcome to %s"
            val appname = "Example Player"
            it.text = String.format(titleReplacement, appname)
        }

        // Hiding only removes the button from view; the listener and themed image below are still
        // set.
        if (VmAuth.welcomeIsLast()) {
            requireView().findViewById<ImageView>(R.id.auth_back_button).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.auth_back_button).setOnClickListener { activity?.onBackPressed() }
        // The theme attribute is resolved to a drawable resource for the current theme.
        requireView().findViewById<ImageView>(R.id.auth_back_button).setImageResource(themeUtils.getDrawable(view.context, R.attr.auth_left_arrow))
    }

    private fun setDescription() {
        val context = context
        // Without a context, the plain description is shown with no link.
        if (context == null) {
            requireView().findViewById<TextView>(R.id.description_textview).setText(R.string.auth_description)
        } else {
            // The language code in the query makes the linked content follow the current locale.
            val url = "https://api.music.example/?method=staticcontent&format=html&language=${Locale.getCurrentCode()}&slug=oferta_mobile"
            val linkspan = makeLinkSpan(
                context.getString(R.string.auth_description_subscription_rules),
                LinkClickListener(url, this)
            )

            // The clickable rules link is inserted in place of "%s" in the description
            val description = context.getString(R.string.auth_description).split("%s")

            // The resource must contain "%s", or description[1] throws; e.g. "Accept %s." gives
            // "Accept ", then the link, then ".".
            requireView().findViewById<TextView>(R.id.description_textview).text = description[0]
            requireView().findViewById<TextView>(R.id.description_textview).append(linkspan)
            requireView().findViewById<TextView>(R.id.description_textview).append(description[1])

            makeLinksFocusable(requireView().findViewById<TextView>(R.id.description_textview))
        }
    }


    /**
     * ClickableSpan only receives taps under LinkMovementMethod, which is installed here unless
     * already present or links are disabled.
     */
    private fun makeLinksFocusable(tv: TextView) {
        val m = tv.movementMethod
        if ((m == null || m !is LinkMovementMethod) && tv.linksClickable) {
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }


    private fun makeLinkSpan(text: CharSequence, listener: View.OnClickListener): SpannableString {
        val link = SpannableString(text)

        // The span covers the whole text, so any tap on the link text triggers the listener.
        link.setSpan(ClickableString(listener), 0, text.length, 0)

        return link
    }

    /**
     * Adapts a View.OnClickListener to a span, passing along the view that was tapped.
     */
    inner class ClickableString(
        private val mListener: View.OnClickListener
    ) :
        ClickableSpan() {
        override fun onClick(v: View) {
            mListener.onClick(v)
        }
    }
}
