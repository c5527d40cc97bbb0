/*
 * Shows the about text, driven by the view model's aboutState. Loading shows a spinner, error
 * shows a tappable retry view, and ready joins the view model's HTML texts into one TextView.
 */
package com.garvotix.music.profile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.profile.vm.VmFragmentAbout

import kotlinx.android.synthetic.main.fragment_about.*
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * About the service: the service description, the FAQ and the offer, one after another. Opened by
 * ACTION_SHOW_ABOUT_SERVICE from the profile.
 */
class FragmentAbout : Fragment() {

    companion object {
        fun newInstance(): FragmentAbout = FragmentAbout()
    }

    private val vm: VmFragmentAbout by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar's back arrow acts as the system back press.
        about_toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        about_error.setOnClickListener { vm.loadAbout() }
        vm.aboutState.observe(viewLifecycleOwner, Observer {
            about_progress.visibility = if (it == VmFragmentAbout.AboutState.LOADING) View.VISIBLE else View.GONE
            about_error.visibility = if (it == VmFragmentAbout.AboutState.ERROR) View.VISIBLE else View.GONE
            if (it == VmFragmentAbout.AboutState.READY) {
                // Each text becomes a paragraph: joining with two breaks puts a blank line between
                // them, and legacy mode turns the HTML into styled text.
                about_text.text = HtmlCompat.fromHtml(vm.htmlTexts.joinToString("<br><br>"), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        })
        // Loads only when the view model has no state yet; after a rotation the observer replays
        // the state the view model kept.
        if (vm.aboutState.value == null) vm.loadAbout()
    }
}
