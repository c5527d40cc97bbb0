/*
 * Builds the "my music" screen: a column of titled sections (albums, tracks, listened tracks,
 * loaded tracks, selections, playlists, artists), each backed by a LiveData on a view model shared
 * with the activity. onCreate asks the view model to reload. onViewCreated wires every section
 * through configureRecyclerView and then observes the view model; each emission refills an adapter
 * (3 items for lists, 10 for carousels) and reruns hideListsIfNeed. That method hides empty
 * sections, and together with the authorization flag it chooses one of three screens: the
 * scrolling content, an empty-collection placeholder, or a sign-in prompt.
 */
package com.garvotix.music.mymusic.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumCarouselSmallAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.PlaylistLargeAdapter
import com.garvotix.music.core.adapter.SelectionCarouselSmallAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentMyMusic : Fragment() {

    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so its data outlives this
     * fragment's view and is shared with other fragments of that activity.
     */
    private val vm: VmFragmentMyMusic by sharedViewModel()

    private val themeUtils: ThemeUtils by inject()
    private val navigation: Navigation by inject()
    private val networkUtils: NetworkUtils by inject()
    private val playerHelper: PlayerHelper by inject()

    /**
     * Adapters belong to the fragment instance, not the view, so their items survive view
     * recreation and hideListsIfNeed can read them at any time.
     */
    private var albumsAdapter = AlbumCarouselSmallAdapter()
    private var selectionsAdapter = SelectionCarouselSmallAdapter(false)
    private var peopleAdapter = PeopleLargeAdapter()
    private var playlistAdapter = PlaylistLargeAdapter()
    /**
     * The callback can refer to tracksAdapter because by the time a holder calls playTrack the
     * lazy value is already initialized. It plays the adapter's current (at most three) items from
     * the tapped track's index; indexOf matches by equals, so with duplicates the first copy wins,
     * and a track not in the list gives -1.
     */
    private val tracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            tracksAdapter?.items?.let { tracks ->
                playerHelper.playGeneric(tracks, tracks.indexOf(track))
            }
        }
    }) }
    /**
     * Same pattern as tracksAdapter, playing from the listened-tracks list.
     */
    private val listenedTracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            listenedTracksAdapter?.items?.let { tracks ->
                playerHelper.playGeneric(tracks, tracks.indexOf(track))
            }
        }
    }) }
    /**
     * Same pattern as tracksAdapter, playing from the loaded-tracks list.
     */
    private val loadedTracksAdapter: TrackLargeAdapter? by lazy { TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            loadedTracksAdapter?.items?.let { tracks ->
                playerHelper.playGeneric(tracks, tracks.indexOf(track))
            }
        }
    }) }

    /**
     * attachToRoot is false; the fragment manager attaches the view, and container only supplies
     * layout params.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_my_music, container, false)

    /**
     * UI events
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One divider instance is shared by every vertical list below.
        val listDivider = getListDivider()

        // Carousel sections use a horizontal manager and the adapter's own spacing decoration
        // instead of the divider.
        configureRecyclerView(
            requireView().findViewById(R.id.albums),
            R.string.search_albums,
            DataType.ALBUM,
            albumsAdapter,
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false),
            AlbumCarouselSmallAdapter.itemDecoration
        )

        // The adapter is never null once initialized, so this block always runs; the let only
        // unwraps the nullable type.
        tracksAdapter?.let { adapter ->
            configureRecyclerView(
                requireView().findViewById(R.id.tracks),
                R.string.search_tracks,
                DataType.TRACK,
                adapter,
                LinearLayoutManager(context),
                listDivider
            )
        }

        listenedTracksAdapter?.let { adapter ->
            configureRecyclerView(
                requireView().findViewById(R.id.listened_tracks),
                R.string.listened_tracks,
                DataType.LISTENED_TRACKS,
                adapter,
                LinearLayoutManager(context),
                listDivider
            )
        }

        loadedTracksAdapter?.let { adapter ->
            configureRecyclerView(
                requireView().findViewById(R.id.loaded_tracks),
                R.string.loaded_tracks,
                DataType.LOADED_TRACKS,
                adapter,
                LinearLayoutManager(context),
                listDivider
            )
        }

        configureRecyclerView(
            requireView().findViewById(R.id.selections),
            R.string.search_selections,
            DataType.SELECTION,
            selectionsAdapter,
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false),
            selectionsAdapter.itemDecoration
        )

        configureRecyclerView(
            requireView().findViewById(R.id.playlists),
            R.string.playlists,
            DataType.PLAYLIST,
            playlistAdapter,
            LinearLayoutManager(context),
            listDivider
        )

        configureRecyclerView(
            requireView().findViewById(R.id.artists),
            R.string.toolbar_title_artists,
            DataType.ARTIST,
            peopleAdapter,
            LinearLayoutManager(context),
            listDivider
        )

        // Every menu item opens settings; returning false reports the click as not consumed.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }

        // Marked as loading before the first emission so hideListsIfNeed keeps this section
        // visible while it is still empty.
        listenedTracksAdapter?.dataIsLoading = true

        vm.listenedTracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>?> {
            override fun onChanged(t: ArrayList<Track>?) {
                // A null emission passes null through take(3) to setItems.
                listenedTracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        // Only updates the flag and does not rerun hideListsIfNeed, so a change here affects
        // visibility only on the next call from another observer.
        vm.isWaitingListenedTracks().observe(viewLifecycleOwner, object: Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                listenedTracksAdapter?.dataIsLoading = t!!
            }
        })
        vm.loadedTracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>?> {
            override fun onChanged(t: ArrayList<Track>?) {
                loadedTracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        vm.people.observe(viewLifecycleOwner, object: Observer<ArrayList<People>?> {
            override fun onChanged(t: ArrayList<People>?) {
                // Clear, refill and notify, so a null emission leaves the section empty and
                // hidden.
                peopleAdapter.items.clear()
                t?.let {
                    peopleAdapter.items.addAll(t.take(3))
                }
                peopleAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        vm.albums.observe(viewLifecycleOwner, object: Observer<ArrayList<AlbumFull>?> {
            override fun onChanged(t: ArrayList<AlbumFull>?) {
                albumsAdapter.items.clear()
                t?.let {
                    albumsAdapter.items.addAll(t.take(10))
                }
                albumsAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        vm.tracks.observe(viewLifecycleOwner, object: Observer<ArrayList<Track>?> {
            override fun onChanged(t: ArrayList<Track>?) {
                tracksAdapter?.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        vm.playlistInfo.observe(viewLifecycleOwner, object: Observer<ArrayList<PlaylistInfo>?> {
            override fun onChanged(t: ArrayList<PlaylistInfo>?) {
                playlistAdapter.setItems(t?.take(3))
                hideListsIfNeed()
            }
        })
        vm.selections.observe(viewLifecycleOwner, object: Observer<ArrayList<Selection>?> {
            override fun onChanged(t: ArrayList<Selection>?) {
                selectionsAdapter.items.clear()
                t?.let {
                    selectionsAdapter.items.addAll(t.take(10))
                }
                selectionsAdapter.notifyDataSetChanged()
                hideListsIfNeed()
            }
        })
        // A null value is treated as not loading.
        vm.collectionIsLoading.observe(viewLifecycleOwner, object: Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = t == true
            }
        })
        // The value itself is ignored here; hideListsIfNeed reads the current value directly from
        // the view model.
        vm.isAuthorized().observe(viewLifecycleOwner, object: Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                hideListsIfNeed()
            }
        })
        requireView().findViewById<NestedScrollView>(R.id.scrollview).setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Passes the vertical scroll delta: scrolling from y=100 to y=130 gives 30, and
                // scrolling back up gives a negative number.
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        })
        requireView().findViewById<ImageView>(R.id.authorize_button).setOnClickListener { Auth.performActionForAllowCollection() }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A user refresh forces a reload with passError false, while the reload in
                // onCreate passes true.
                vm.reloadData(force = true, passError = false)
            }
        })

        // Sets visibility right away from the adapters' current contents, before LiveData delivers
        // values once the view lifecycle starts.
        hideListsIfNeed()
    }

    /**
     * Runs once per fragment instance, so rebuilding the view from the back stack does not trigger
     * another forced reload.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.reloadData(force = true, passError = true)
    }

    /**
     * Helpers
     */

    private fun <T: RecyclerView.ViewHolder> configureRecyclerView(
        layout: View,
        titleId: Int,
        dataType: DataType,
        adapter: RecyclerView.Adapter<T>,
        layoutManager: RecyclerView.LayoutManager,
        itemDecoration: RecyclerView.ItemDecoration?
    ) {
        // Every lookup uses a safe call, so a section layout without a title, arrow, list or more
        // button skips that part instead of failing.
        layout.findViewById<TextView>(R.id.item_title)?.setText(titleId)
        // Needs the fragment to be attached, because context is force-unwrapped.
        layout.findViewById<ImageView>(R.id.right_arrow_image)?.setColorFilter(themeUtils.getColor(context!!, R.attr.arrow_color), PorterDuff.Mode.SRC_IN)
        layout.findViewById<RecyclerView>(tj.tcell.music.R.id.recycler_view)?.run {
            this.layoutManager = layoutManager
            this.adapter = adapter
            itemDecoration?.let {
                this.addItemDecoration(itemDecoration)
            }
            // With nested scrolling off, the outer NestedScrollView scrolls all sections as one
            // page.
            this.isNestedScrollingEnabled = false
        }
        // The view model is told which data type was chosen before the navigation to the "more"
        // screen.
        layout.findViewById<View>(R.id.more_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                vm.more(dataType)
                navigation.showMyMusicMore()
            }
        })
    }

    /**
     * Resolves the theme's list_divider attribute to a drawable resource through themeUtils. If
     * the fragment has no context or the drawable does not resolve, the default divider drawable
     * is kept.
     */
    private fun getListDivider(): RecyclerView.ItemDecoration {
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        context?.let { context ->
            ContextCompat.getDrawable(context, themeUtils.getDrawable(context, R.attr.list_divider))?.let { drawableId ->
                divider.setDrawable(drawableId)
            }
        }
        return divider
    }

    /**
     * Shows each section only when its adapter has items, and sets contextExists if any section
     * stays visible. Listened tracks also stays visible while it is loading: if it is empty with
     * dataIsLoading true, it is shown and contextExists becomes true, which keeps the
     * empty-collection placeholder hidden.
     */
    private fun hideListsIfNeed() {
        var contextExists = false
        if (peopleAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.artists).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.artists).visibility = View.VISIBLE
            contextExists = true
        }
        if (albumsAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.albums).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.albums).visibility = View.VISIBLE
            contextExists = true
        }
        if (selectionsAdapter.items.isEmpty()) {
            requireView().findViewById<View>(R.id.selections).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.selections).visibility = View.VISIBLE
            contextExists = true
        }
        if (playlistAdapter.isEmpty()) {
            requireView().findViewById<View>(R.id.playlists).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.playlists).visibility = View.VISIBLE
            contextExists = true
        }
        // The adapters are non-null, so these checks compare the item count alone.
        if (tracksAdapter?.itemCount == 0) {
            requireView().findViewById<View>(R.id.tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.tracks).visibility = View.VISIBLE
            contextExists = true
        }
        if (listenedTracksAdapter?.itemCount == 0 && listenedTracksAdapter?.dataIsLoading == false) {
            requireView().findViewById<View>(R.id.listened_tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.listened_tracks).visibility = View.VISIBLE
            contextExists = true
        }
        if (loadedTracksAdapter?.itemCount == 0) {
            requireView().findViewById<View>(R.id.loaded_tracks).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.loaded_tracks).visibility = View.VISIBLE
            contextExists = true
        }

        // A null or false authorization value counts as unauthorized.
        hideListsIfNeedByAuth(contextExists, vm.isAuthorized().value == true)
    }

    /**
     * Picks one of three screens. Authorized with content: the scroll view only. Authorized with
     * no visible section: the "will be content" placeholder only. Unauthorized: the authorize
     * button, its text and the authorized-only notice, whatever the adapters hold.
     */
    private fun hideListsIfNeedByAuth(contextExists: Boolean, isAuthorized: Boolean) {
        if (isAuthorized) {
            requireView().findViewById<ImageView>(R.id.authorize_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.authorize_button_text).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.my_music_only_authorized_container).visibility = View.GONE
            if (contextExists) {
                requireView().findViewById<NestedScrollView>(R.id.scrollview).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.my_music_will_be_content_container).visibility = View.GONE
            } else {
                requireView().findViewById<NestedScrollView>(R.id.scrollview).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.my_music_will_be_content_container).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<ImageView>(R.id.authorize_button).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.authorize_button_text).visibility = View.VISIBLE
            requireView().findViewById<NestedScrollView>(R.id.scrollview).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.my_music_will_be_content_container).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.my_music_only_authorized_container).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Attaches an empty arguments Bundle; the fragment reads nothing from it.
         */
        fun newInstance(): FragmentMyMusic = FragmentMyMusic().apply {
            val args = Bundle()
            arguments = args
        }
    }
}
