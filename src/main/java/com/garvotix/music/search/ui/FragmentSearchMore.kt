/*
 * Shows a scrolling, paged list of one kind of search result (albums, artists, tracks or
 * selections), chosen by the DataType passed through newInstance. onViewCreated picks an adapter
 * and toolbar title for that type, fills the adapter with the results the shared search view model
 * already holds, then appends each new page the view model publishes. appendData adds a page to
 * the adapter and advances offset by the page size. The scroll listener compares offset with
 * lastRequestedOffset, so searchMore asks for the next page only once per offset. A placeholder
 * under the list copies the visibility of the activity's player view.
 */
package com.garvotix.music.search.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.SelectionAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.data.legacy.entity.SearchResults
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.search.vm.VmFragmentSearch
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentSearchMore : Fragment(), KoinComponent {

    companion object {
        // Constants
        private const val kRemainItemsToPreload = 10

        /**
         * The content type is stored under the same key that onViewCreated reads back; a fragment
         * created without it gets a blank title and no adapter.
         */
        fun newInstance(contentType: DataType): FragmentSearchMore {
            val arguments = Bundle()
            val fragment = FragmentSearchMore()
            arguments.putSerializable("EXTRA_SEARCH_MORE_CONTENT_TYPE", contentType)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Both view models are shared with the activity, so stored results and the running flag
     * outlive this fragment's view.
     */
    private val vm: VmFragmentSearch by sharedViewModel()
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()

    private val networkUtils: NetworkUtils by inject()

    private var contentType: DataType? = null
    /**
     * offset counts the items appended so far and is the start passed to the next request.
     * lastRequestedOffset is the offset of the last request sent, so the two differ only when a
     * page has arrived since that request.
     */
    private var offset = 0
    private var lastRequestedOffset = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset for each new view, because the adapter is rebuilt and refilled from the view
        // model's stored results below.
        offset = 0
        lastRequestedOffset = 0

        val trackPlayingCallback = object : BaseTrackHolder.Callback {
            override fun playTrack(track: Track) {
                vm.playTrack(track)
            }
        }
        // data preparation
        val extraSearchMore: DataType? =
            arguments?.getSerializable("EXTRA_SEARCH_MORE_CONTENT_TYPE") as? DataType
        if (extraSearchMore != null) {
            contentType = extraSearchMore
        }
        // The adapter is held as Any because the four types share no common type here. appendData
        // casts it back by contentType, so the adapter chosen here and the branch taken there must
        // agree.
        val adapter: Any? = when (contentType) {
            DataType.ALBUM -> {
                AlbumAdapter().also {
                    requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.search_albums)
                }
            }
            DataType.ARTIST -> {
                PeopleLargeAdapter().also {
                    requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.search_artists)
                }
            }
            DataType.TRACK -> {
                TrackLargeAdapter(trackPlayingCallback).also {
                    requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.search_tracks)
                }
            }
            DataType.SELECTION -> {
                SelectionAdapter().also {
                    requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.search_selections)
                }
            }
            else -> {
                requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
                null
            }
        }
        adapter?.also {
            // search last results
            appendData(it, vm.getPreviousSearchMoreResults())
        }
        // The last page is already among the restored results, so its sticky re-delivery is skipped.
        val restoredPage = vm.searchMoreNewResults.value
        vm.searchMoreNewResults.observe(viewLifecycleOwner, Observer { searchResult ->
            if (null != searchResult && searchResult !== restoredPage) {
                // Each new page is appended to the existing list and never replaces it.
                adapter?.also {
                    appendData(it, searchResult)
                }
            }
        })
        // The progress bar is shown only while the flag is exactly true; null hides it.
        vm.searchMoreIsRunningLive.observe(viewLifecycleOwner, Observer { isSearchRunning ->
            requireView().findViewById<ProgressBar>(R.id.search_progressbar).visibility =
                if (true == isSearchRunning) View.VISIBLE else View.GONE
        })
        // preparing recyclerView
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
            adapter as? RecyclerView.Adapter<*>
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                requireView().findViewById<RecyclerView>(R.id.recycler_view).context,
                DividerItemDecoration.VERTICAL
            )
        )
        // adding onScrollListener
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    (recyclerView.layoutManager as LinearLayoutManager?)?.run {
                        // Example: with 20 items loaded, last visible position 10 gives 20, which
                        // is not above 20, so nothing happens; position 11 gives 21 and requests
                        // the next page. The dy > 0 check limits this to downward scrolls.
                        if (findLastVisibleItemPosition() + kRemainItemsToPreload > itemCount) {
                            // Before any page arrives both values are 0, and right after a request
                            // they are equal, so repeated scroll events cannot send the same
                            // offset twice.
                            if (lastRequestedOffset != offset) {
                                searchMore()
                            }
                        }
                    }
                }
            }
        })
        // back navigation
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_left_arrow_light)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // The placeholder is updated on each player state change and also once right below, so it
        // is already correct before the first state arrives.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<LinearLayout>(R.id.player_placeholder).visibility = activity?.findViewById<ViewPlayer>(
                tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE
        })
        requireView().findViewById<LinearLayout>(R.id.player_placeholder).visibility = activity?.findViewById<ViewPlayer>(
            tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE

        // This second listener only passes the scroll delta to NetworkUtils; paging is handled by
        // the listener above.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)
    }

    private fun searchMore() {
        // A missing content type is sent as UNDEFINED. lastRequestedOffset is set after the call
        // to record which offset has been requested.
        vm.searchMore(offset, contentType ?: DataType.UNDEFINED)
        lastRequestedOffset = offset
    }

    @Suppress("UNCHECKED_CAST")
    private fun appendData(adapter: Any?, searchResult: SearchResults) {
        // Each branch inserts the new items after the current ones and returns how many were
        // added. notifyItemRangeInserted starts at the old size, so only the new rows are bound.
        // Example: with 20 albums held and a page of 15, rows 20 to 34 are inserted and offset
        // grows by 15.
        val sinceOffset = when (contentType) {
            DataType.ALBUM -> {
                (adapter as AlbumAdapter).run {
                    val itemsCount = items.size
                    items.addAll(searchResult.albums)
                    notifyItemRangeInserted(itemsCount, searchResult.albums.size)
                    searchResult.albums.size
                }
            }
            DataType.ARTIST -> {
                (adapter as PeopleLargeAdapter).run {
                    val itemsCount = items.size
                    items.addAll(searchResult.peoples)
                    notifyItemRangeInserted(itemsCount, searchResult.peoples.size)
                    searchResult.peoples.size
                }
            }
            DataType.TRACK -> {
                (adapter as TrackLargeAdapter).run {
                    // TrackLargeAdapter inserts the items itself through addItems, so only the
                    // count is taken here.
                    val sinceOffset = searchResult.tracks.size
                    addItems(searchResult.tracks)
                    sinceOffset
                }
            }
            DataType.SELECTION -> {
                (adapter as SelectionAdapter).run {
                    val itemsCount = items.size
                    items.addAll(searchResult.selections)
                    notifyItemRangeInserted(itemsCount, searchResult.selections.size)
                    searchResult.selections.size
                }
            }
            else -> {
                // With no known type nothing is added and offset stays 0, so it always equals
                // lastRequestedOffset and no page is ever requested.
                0
            }
        }
        offset += sinceOffset
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            networkUtils.showInternetModeMessage(dy)
        }
    }
}
