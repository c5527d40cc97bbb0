/*
 * Shows the full, paged list for one recommendations showcase, using a view model shared with the
 * activity. The first showcase arrives through initialDataToShowMore. Its slug picks a track,
 * people or album list and the first extra request, and each show method registers an observer on
 * dataToShowMore that appends pages whose showcase id matches. Scrolling down calls
 * checkIfNeedMore, which advances currentPage and goes through the same slug switch into
 * getMoreInternal, where every page request is sent. currentPage, lastRequestedPage and
 * isWaitingData are shared by all these paths and keep the same page from being asked for twice.
 */
package com.garvotix.music.recommendations.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import kotlinx.android.synthetic.main.fragment_my_music_more.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

class FragmentRecommendationsMore : Fragment() {
    /**
     * Scoped to the activity by sharedViewModel, so its LiveData outlives this fragment, which is
     * why dataToShowMore is cleared on view creation and on detach.
     */
    private val vm: VmFragmentRecommendations by sharedViewModel()

    /**
     * Mutable copy of the first showcase. Loaded pages are appended to its lists, and its slug,
     * pages and categoryId drive every later request.
     */
    private var initialShowCase: ShowCaseInfo? = null
    /**
     * Page to ask for next, compared with lastRequestedPage so a page already sent is not sent
     * again.
     */
    private var currentPage = 0
    private var lastRequestedPage = 0
    /**
     * True from the moment a page is asked for until it arrives or fails. While it is set,
     * checkIfNeedMore starts no new request.
     */
    private var isWaitingData = false

    private val themeUtils: ThemeUtils by inject()
    private val networkUtils: NetworkUtils by inject()

    companion object {
        // A new page is wanted once the last visible row is within this many rows of the end of
        // the list.
        private const val kRemainItemsToPreload = 5

        // The arguments bundle is empty; the showcase to show comes from the shared view model
        // instead.
        fun newInstance(): FragmentRecommendationsMore {
            val args = Bundle()
            val fragment = FragmentRecommendationsMore()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_music_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler_view.layoutManager = LinearLayoutManager(context)

        // The lists are rebuilt and paged again from the start, so a page kept from an earlier
        // view is not delivered to them.
        vm.dataToShowMore.value = null

        // LiveData delivers only once the view lifecycle is started, so this runs after the page
        // counters below have been set to 1 and 2.
        vm.initialDataToShowMore.observe(viewLifecycleOwner, Observer<ShowCase?> { showcase ->
            showcase?.let { initialShowCase = ShowCaseInfo(it) }

            initialShowCase?.also {
                when (it.slug) {
                    "now-listening" -> {
                        showTracks(it)
                        getMore()
                    }
                    "listen-tracks" -> {
                        showTracks(it)
                        getMore()
                    }
                    "maybe-like-it" -> {
                        showMaybeLikeIt(it)
                        getMore()
                    }
                    "popular-albums" -> {
                        // Albums are paged again from page 1: with lastRequestedPage 0 and
                        // currentPage 1, getMoreInternal sees 0 != 1 and asks for page 1.
                        lastRequestedPage = 0
                        currentPage = 1
                        // initialShowCase is the same object as it, so showPopularAlbums starts
                        // with an empty adapter and page 1 fills it.
                        initialShowCase?.albums?.clear()
                        showPopularAlbums(it)
                        getMorePopularAlbums()
                    }
                    "selected-genre" -> {
                        // A genre showcase carries either albums or tracks; which list is
                        // non-empty decides both the adapter and the request kind.
                        if (it.albums.isNotEmpty()) {
                            lastRequestedPage = 0
                            currentPage = 1
                            initialShowCase?.albums?.clear()
                            showPopularAlbums(it)
                            getMoreAlbumsByGenre()
                        } else if (it.tracks.isNotEmpty()) {
                            showTracks(it)
                            getMorePopularByGenre()
                        }
                    }
                    "genre-new-tracks" -> {
                        showTracks(it)
                        getMorePopularByGenre()
                    }
                    else -> Timber.e("Unsupported showcase: ${it.slug}")
                }
            }
        })

        // A failed page (no showcase) ends the wait; the next scroll asks for the same page again.
        vm.dataToShowMore.observe(viewLifecycleOwner, Observer<ShowCaseData?> { data ->
            if (data != null && data.showCase == null && isWaitingData) { isWaitingData = false; currentPage--; lastRequestedPage--; progressbar.visibility = View.GONE }
        })

        toolbar.setNavigationIcon(R.drawable.ic_left_arrow_light)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // The placeholder copies the visibility of the activity's player view, or is GONE when
        // that view is not found, so the last rows are not hidden under the player.
        player_placeholder.visibility =
            activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE

        // The initial showcase is taken as page 1, so the first extra request is for page 2. The
        // album branches above reset this to start from page 1.
        lastRequestedPage = 1
        currentPage = 2

        // Only downward scrolling (dy > 0) can trigger loading the next page.
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    checkIfNeedMore()
                }
            }
        })

        // Passes every scroll delta, in either direction, to networkUtils.
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                networkUtils.showInternetModeMessage(dy)
            }
        })
    }

    /**
     * Uses the drawable the current theme sets for list_divider. If it cannot be loaded, the
     * decoration keeps its default divider.
     */
    private fun getListDivider(): RecyclerView.ItemDecoration {
        val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        context?.also { ctx ->
            val divider = ContextCompat.getDrawable(ctx,
                    themeUtils.getDrawable(ctx, R.attr.list_divider))
            divider?.let { itemDecorator.setDrawable(divider) }
        }
        return itemDecorator
    }

    /**
     * Each call adds another item decoration and another dataToShowMore observer for the view's
     * lifetime.
     */
    private fun showMaybeLikeIt(showcase: ShowCaseInfo) {
        toolbar.title = showcase.title

        val peopleListAdapter = PeopleLargeAdapter()
        recycler_view.adapter = peopleListAdapter
        recycler_view.addItemDecoration(getListDivider())

        peopleListAdapter.items.addAll(showcase.peoples)
        peopleListAdapter.notifyDataSetChanged()

        // Pages for other showcases share this LiveData, so only data whose id equals this
        // showcase's id is appended.
        vm.dataToShowMore.observe(viewLifecycleOwner, Observer<ShowCaseData?> { data ->
            data?.showCase?.also { additionalShowCase ->
                if (additionalShowCase.id == showcase.id) {
                    // Same id means this is the same showcase
                    val startPosition = peopleListAdapter.items.size
                    val extraItemsCount = additionalShowCase.peoples.size
                    peopleListAdapter.items.addAll(additionalShowCase.peoples)
                    peopleListAdapter.notifyItemRangeInserted(startPosition, extraItemsCount)

                    checkIfNeedMore()
                    isWaitingData = false
                    progressbar.visibility = View.GONE
                }
            }
        })
    }

    /**
     * The adapter's items are a separate list from showcase.albums, so loaded pages are added to
     * both lists below.
     */
    private fun showPopularAlbums(showcase: ShowCaseInfo) {
        toolbar.title = showcase.title

        val albumListAdapter = AlbumAdapter()
        recycler_view.adapter = albumListAdapter
        recycler_view.addItemDecoration(getListDivider())

        albumListAdapter.items.addAll(showcase.albums)
        albumListAdapter.notifyDataSetChanged()

        vm.dataToShowMore.observe(viewLifecycleOwner, Observer<ShowCaseData?> { data ->
            data?.showCase?.also { additionalShowCase ->
                if (additionalShowCase.id == showcase.id) {
                    val startPosition = albumListAdapter.items.size
                    val extraItemsCount = additionalShowCase.albums.size
                    albumListAdapter.items.addAll(additionalShowCase.albums)

                    // Keeps initialShowCase.albums non-empty after the first page, so
                    // checkIfNeedMore routes "selected-genre" to the album request and not the
                    // track one.
                    initialShowCase?.albums?.addAll(additionalShowCase.albums)

                    albumListAdapter.notifyItemRangeInserted(startPosition, extraItemsCount)

                    checkIfNeedMore()
                    isWaitingData = false
                    progressbar.visibility = View.GONE
                }
            }
        })
    }

    /**
     * The track list itself is the play queue: tracks appended by the observer below become
     * playable from this screen too.
     */
    private fun showTracks(showcase: ShowCaseInfo) {
        toolbar.title = showcase.title

        val trackListAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
            override fun playTrack(track: Track) {
                vm.play(showcase.tracks, track)
            }
        })

        recycler_view.adapter = trackListAdapter
        recycler_view.addItemDecoration(getListDivider())

        trackListAdapter.setItems(showcase.tracks)

        vm.dataToShowMore.observe(viewLifecycleOwner, Observer<ShowCaseData?> { data ->
            data?.showCase?.also { additionalShowCase ->
                if (additionalShowCase.id == showcase.id) {
                    // Extends the list passed to vm.play, so a tap plays within every page loaded
                    // so far.
                    showcase.tracks.addAll(additionalShowCase.tracks)
                    trackListAdapter.addUniqueItems(additionalShowCase.tracks)

                    checkIfNeedMore()
                    isWaitingData = false
                    progressbar.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Requests the next page of a slug that has no special request; the slug is taken from
     * initialShowCase and skipped when null.
     */
    private fun getMore() {
        initialShowCase?.let {
            it.slug?.also { slug ->
                getMoreInternal { vm.getMoreRecommendations(slug, currentPage) }
            }
        }
    }

    private fun getMorePopularAlbums() {
        initialShowCase?.let {
            it.slug?.also { slug ->
                getMoreInternal { vm.getMoreRecommendationsAlbums(slug, currentPage) }
            }
        }
    }

    private fun getMoreAlbumsByGenre() {
        initialShowCase?.also {
            it.slug?.also { slug ->
                getMoreInternal { vm.getMoreRecommendationsAlbumsByGenre(slug, currentPage, it.categoryId) }
            }
        }
    }

    private fun getMorePopularByGenre() {
        initialShowCase?.also {
            it.slug?.also { slug ->
                getMoreInternal { vm.getMoreRecommendationsByGenre(slug, currentPage, it.categoryId) }
            }
        }
    }

    /**
     * The only place a page request is sent: it shows the progress bar, sets isWaitingData and
     * records the page as requested, and does nothing when there is no showcase.
     */
    private fun getMoreInternal(closure: () -> Unit) {
        initialShowCase?.also {
            // Blocks a second request for the same page. After page 3 is sent, both counters are 3
            // until checkIfNeedMore moves currentPage to 4.
            if (lastRequestedPage != currentPage) {
                // A pages value of 0 is treated as no known limit; otherwise pages past the count
                // are never asked for.
                if (it.pages == 0 || currentPage <= it.pages) {
                    progressbar.visibility = View.VISIBLE
                    isWaitingData = true
                    closure.invoke()
                    lastRequestedPage = currentPage
                }
            }
        }
    }

    /**
     * Decides from the scroll position whether the next page is due and which request kind the
     * slug needs.
     */
    private fun checkIfNeedMore() {
        val layoutManager = recycler_view.layoutManager as LinearLayoutManager?
        layoutManager?.apply {
            val itemsCount = itemCount
            val lastVisibleItemPosition = findLastVisibleItemPosition()
            initialShowCase?.also {
                // With 20 items and the last visible row at position 16, 16 + 5 = 21 > 20, so page
                // loading starts.
                if ((lastVisibleItemPosition + kRemainItemsToPreload) > itemsCount) {
                    // currentPage < pages here means currentPage after the increment is at most
                    // pages, which getMoreInternal checks again.
                    if ((it.pages == 0 || currentPage < it.pages) && !isWaitingData) {
                        isWaitingData = true
                        // Advanced before the request. A failed page decrements this and
                        // lastRequestedPage, so page 3 failing leaves both at 2 and the next
                        // scroll asks for 3 again.
                        currentPage++

                        when (it.slug) {
                            "popular-albums" -> {
                                getMorePopularAlbums()
                            }
                            "selected-genre" -> {
                                if (it.albums.isNotEmpty()) {
                                    getMoreAlbumsByGenre()
                                } else if (it.tracks.isNotEmpty()) {
                                    getMorePopularByGenre()
                                }
                            }
                            "genre-new-tracks" -> {
                                getMorePopularByGenre()
                            }
                            else -> {
                                getMore()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Equality and hashing of this data class use only the wrapped showcase, not the lists that
     * grow as pages load.
     */
    data class ShowCaseInfo(private val showcase: ShowCase) {
        /**
         * Each list is copied into a new ArrayList, so pages are appended to these copies and not
         * to the showcase's own lists.
         */
        val selections: ArrayList<Selection> = ArrayList(showcase.selections)
        val albums: ArrayList<Album> = ArrayList(showcase.albums)
        val peoples: ArrayList<People> = ArrayList(showcase.peoples)
        val tracks: ArrayList<Track> = ArrayList(showcase.tracks)
        val id: Int = showcase.id
        val slug: String? = showcase.slug
        val pages: Int = showcase.pages
        val categoryId: Int = showcase.categoryId
        val title: String = showcase.title
    }

    /**
     * Clears the last page in the activity-scoped view model so it is not replayed to the next
     * instance of this screen.
     */
    override fun onDetach() {
        super.onDetach()
        vm.dataToShowMore.value = null
    }
}
