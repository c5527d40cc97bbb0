/*
 * Builds the recommendations screen: a toolbar with a settings action, pull-to-refresh, and one
 * RecyclerView whose MultiAdapter combines seven section adapters. Content comes from the
 * activity-shared recommendations view model, where items replaces the list, dataToShowMore
 * appends to it and isRefreshing drives the spinner. The player view model's state is watched only
 * to keep a placeholder view's visibility in step with the activity's player view.
 */
package com.garvotix.music.recommendations.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.recommendations.adapter.RecommendationsAlbumsLargeMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsAlbumsSmallMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsPeoplesMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsSelectGenresMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsSelectionsMultiAdapter
import com.garvotix.music.recommendations.adapter.RecommendationsTracksMultiAdapter
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations

import kotlinx.android.synthetic.main.fragment_recommendations.view.*

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentRecommendations : Fragment() {

    /**
     * sharedViewModel scopes this to the hosting activity, so other fragments asking the same way
     * get the same instance and its LiveData.
     */
    private val vm: VmFragmentRecommendations by sharedViewModel()
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()

    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recommendations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        requireView().toolbar.setTitle(R.string.nav_recommendations)
        requireView().toolbar.inflateMenu(R.menu.menu_item_settings)
        // Returning false reports the menu click as not consumed, even after opening settings.
        requireView().toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        // The true flag is passed straight to refresh; what it selects is decided inside the view
        // model.
        requireView().refresher.setOnRefreshListener { vm.refresh(true) }

        // The stub takes the player's visibility so the list isn't covered by it
        requireView().player_stub.visibility =
            activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE

        requireView().recycler_view.layoutManager = LinearLayoutManager(activity)
        // Keeps up to recyclerCacheSize off-screen item views ready instead of rebinding them when
        // they scroll back in.
        requireView().recycler_view.setItemViewCacheSize(recyclerCacheSize)

        val adapter = MultiAdapter(1)
        adapter.addAdapter(RecommendationsPeoplesMultiAdapter())
        adapter.addAdapter(RecommendationsAlbumsLargeMultiAdapter())
        adapter.addAdapter(RecommendationsSelectGenresMultiAdapter())
        adapter.addAdapter(FatDividerMultiAdapter())
        adapter.addAdapter(RecommendationsAlbumsSmallMultiAdapter())
        adapter.addAdapter(RecommendationsTracksMultiAdapter())
        adapter.addAdapter(RecommendationsSelectionsMultiAdapter())
        requireView().recycler_view.adapter = adapter
        requireView().recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Each scroll event forwards its vertical delta, where a positive dy means the
                // list moved down, so the helper can react to direction and distance.
                networkUtils.showInternetModeMessage(dy)
            }
        })

        // Using viewLifecycleOwner ends these observers when the view is destroyed, so recreating
        // the view does not stack duplicate observers on the shared view model.
        vm.items.observe(viewLifecycleOwner, Observer { items -> adapter.setItems(items) })
        // Unlike items, this appends to what is already shown, and it receives ShowCaseData as
        // nullable.
        vm.dataToShowMore.observe(viewLifecycleOwner, Observer<ShowCaseData?> { data -> adapter.addItems(data) })

        vm.isRefreshing.observe(viewLifecycleOwner, Observer<Boolean> {
            // Skipping null avoids unboxing a null Boolean into isRefreshing.
            if (it != null) {
                requireView().refresher.isRefreshing = it
            }
        })

        // The state value itself is ignored; any player change just re-reads the player view's
        // current visibility.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer<PlayerState> {
            requireView().player_stub.visibility =
                activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE
        })
    }

    companion object {

        private const val recyclerCacheSize = 20

        /**
         * An empty Bundle is still attached, so arguments is non-null for fragments made here.
         */
        fun newInstance(): FragmentRecommendations {
            val args = Bundle()
            val fragment = FragmentRecommendations()
            fragment.arguments = args
            return fragment
        }
    }
}
