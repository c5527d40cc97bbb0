/*
 * Shows a connection error view driven by the activity-scoped VmNoInternet connection mode. Each
 * mode change re-renders the error view. When the mode is CONNECTED, the fragment starts a
 * DataUpdaterService update and replaces fragment_container with the screen for the selected
 * bottom navigation tab, or opens search. The retry button only redraws the view from the latest
 * mode; it does not ask for a new connection check itself.
 */
package com.garvotix.music.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.catalog.ui.FragmentCatalog
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.recommendations.ui.FragmentRecommendations
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentNoInternet : Fragment() {

  companion object {
    /**
     * The arguments Bundle is empty; the fragment reads no arguments.
     */
    fun newInstance(): FragmentNoInternet {
      val args = Bundle()
      val fragment = FragmentNoInternet()
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Scoped to the host activity through sharedViewModel, so it is the same instance other
   * fragments of that activity receive.
   */
  private val vmNoInternet: VmNoInternet by sharedViewModel()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    return inflater.inflate(R.layout.fragment_no_internet, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Using viewLifecycleOwner ties the observer to the view, so a recreated view does not stack
    // duplicate observers.
    vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
      val e = requireView().findViewById<ViewLoadError>(R.id.no_internet)
      e.refresh(it)

      if (it == VmNoInternet.ConnectionMode.CONNECTED) {
        // context!! throws if the fragment is detached. The later activity lookups use ?. and
        // quietly skip navigation in that case.
        DataUpdaterService.startUpdate(context!!)
        val bottomNav = activity?.findViewById<BottomNavigationView>(tj.tcell.music.R.id.navigation)
        val fm = activity?.supportFragmentManager
        // Resolved lazily, so Navigation is only fetched when the search tab is selected.
        val nav: Navigation by inject()
        // A null or unknown tab id leaves the container unchanged; only the update has started.
        when (bottomNav?.selectedItemId) {
          R.id.nav_recommendations -> fm?.beginTransaction()
            ?.replace(R.id.fragment_container, FragmentRecommendations.newInstance())
            ?.commit()
          R.id.nav_catalog -> fm?.beginTransaction()
            ?.replace(R.id.fragment_container, FragmentCatalog.newInstance())
            ?.commit()
          R.id.nav_my_music -> fm?.beginTransaction()
            ?.replace(R.id.fragment_container, FragmentMyMusic.newInstance())
            ?.commit()
          R.id.nav_search -> nav.showSearch()
        }
      }
    })
    requireView().findViewById<ViewLoadError>(R.id.no_internet).setRetryClickListener {
      val e = requireView().findViewById<ViewLoadError>(R.id.no_internet)
      // value!! throws if the view model has not posted a mode before the button is tapped.
      e.refresh(vmNoInternet.internetMode.value!!)
    }
  }
}
