/*
 * Logs the offer-details event and opens the given URL through an ACTION_VIEW intent started from
 * the fragment's activity.
 */
package com.garvotix.music.auth.ui

import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.fragment.app.Fragment

import com.garvotix.music.core.analytics.Analytics

/**
 * Opens the offer (terms) page in the browser from the welcome screen's link.
 */
class LinkClickListener(private val url: String, private val fragment: Fragment) : View.OnClickListener {

    override fun onClick(v: View) {
        Analytics.Auth.ofertaDetailsPressed()
        // A detached fragment has no activity, so the event is still logged but nothing opens.
        fragment.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
