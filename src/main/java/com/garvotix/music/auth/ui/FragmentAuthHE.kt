/*
 * Shows a fixed layout and, on each start, asks the shared VmAuth to check or to authorize through
 * the msisdn hash, depending on which of the two HEADER_ENRICHMENT screens is current.
 */
package com.garvotix.music.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent

class FragmentAuthHE : Fragment(), KoinComponent {

    /**
     * sharedViewModel returns the activity's instance, so this reads the same currentScreen that
     * ActivityAuth observes.
     */
    private val vmAuth: VmAuth by sharedViewModel()

    companion object {
        fun newInstance() = FragmentAuthHE().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_auth_he, container, false)

    /**
     * onStart also runs when the app returns from the background, so the call can be repeated.
     */
    override fun onStart() {
        super.onStart()
        when(vmAuth.currentScreen().value) {
            VmAuth.Screen.HEADER_ENRICHMENT_CHECK -> vmAuth.checkMsisdnHash()
            VmAuth.Screen.HEADER_ENRICHMENT_AUTH -> vmAuth.authViaMsisdnHash()
            else -> {}
        }
    }
}
