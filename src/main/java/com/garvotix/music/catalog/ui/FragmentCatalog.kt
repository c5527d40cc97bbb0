/*
 * Shows the music catalog screen as one scrolling list of catalog sections, with a toolbar whose
 * menu opens settings. onViewCreated builds a MultiAdapter from the section adapters, seeds it
 * with the view model's current items and observes later changes. Only after that does it ask the
 * view model to load data. A bottom stub copies the activity's player view visibility, refreshed
 * on every player state change, and each scroll event passes its vertical delta to the network
 * helper.
 */
package com.garvotix.music.catalog.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.catalog.adapter.CatalogRadioAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsCarouselAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsDayalbumAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsSliderRectAdapter
import com.garvotix.music.catalog.adapter.CatalogSelectionsSliderSquareAdapter
import com.garvotix.music.catalog.vm.VmFragmentCatalog
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class FragmentCatalog : Fragment() {
    private val vm: VmFragmentCatalog by viewModel()
    /**
     * Scoped to the hosting activity instead of this fragment, so the player state observed here
     * is shared with the activity.
     */
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()

    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_catalog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.nav_catalog)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener {
                navigation.showSettings()
                // Returning false reports the menu click as not consumed, though settings are
                // still shown.
                false
            }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(activity)
        // Keeps up to 20 offscreen item views ready for reuse without rebinding, which suits rows
        // that hold their own sliders or carousels.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setItemViewCacheSize(
            RECYCLER_CACHE_SIZE
        )
        val adapter = MultiAdapter(1)
        adapter.addAdapter(CatalogSelectionsDayalbumAdapter())
        adapter.addAdapter(CatalogSelectionsCarouselAdapter())
        adapter.addAdapter(CatalogSelectionsSliderSquareAdapter())
        adapter.addAdapter(CatalogSelectionsSliderRectAdapter())
        adapter.addAdapter(FatDividerMultiAdapter())
        adapter.addAdapter(CatalogRadioAdapter())
        adapter.addAdapter(CatalogNewsAdapter())


        // Seeds the adapter with whatever the LiveData already holds, so a recreated view shows
        // loaded items at once before any new emission.
        adapter.setItems(vm.items().value)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        vm.items().observe(
            viewLifecycleOwner,
            Observer { items -> adapter.setItems(items) }
        )

        // The stub mirrors the activity's player visibility so content isn't hidden behind it
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer<PlayerState> {
            // Copies the player view's visibility, falling back to GONE when the activity or that
            // view is absent.
            requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
                (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE)
        })

        // Called after the observer is registered, so items the view model publishes from this
        // load reach the adapter.
        vm.loadData()

        // Syncs the stub once now, because the observer above only runs when playerState holds or
        // receives a value.
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility =
            (activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE)

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Called on every scroll callback with the vertical delta, which is positive
                    // when scrolling down and can be 0.
                    networkUtils.showInternetModeMessage(dy)
                }
            })
    }

    companion object {
        private const val RECYCLER_CACHE_SIZE = 20

        /**
         * Attaches an empty Bundle as arguments.
         */
        fun newInstance(): FragmentCatalog {
            val args = Bundle()
            val fragment = FragmentCatalog()
            fragment.arguments = args
            return fragment
        }
    }
}
