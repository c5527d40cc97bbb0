/*
 * Shows one full-screen list of the user's music, picking the content type from the
 * activity-scoped view model's moreType rather than from fragment arguments. onViewCreated gives
 * the RecyclerView a linear layout manager, dispatches to one show* method and wires the toolbar
 * and player placeholder. Each show* method sets the toolbar title, attaches a fresh adapter and
 * item decoration, and then pushes LiveData updates into the adapter for the lifetime of the view.
 * Listened tracks are the only type loaded in pages, driven by the scroll position and a progress
 * flag.
 */
package com.garvotix.music.mymusic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.PlaylistLargeAdapter
import com.garvotix.music.core.adapter.SelectionRectListAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic
import kotlinx.android.synthetic.main.fragment_my_music_more.view.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentMyMusicMore : Fragment() {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so moreType and the lists are
     * shared with other fragments of that activity.
     */
    private val vm by sharedViewModel<VmFragmentMyMusic>()
    private val vmPlayer by sharedViewModel<VmActivityMainPlayer>()
    private val themeUtils by inject<ThemeUtils>()
    private val navigation by inject<Navigation>()
    private val networkUtils by inject<NetworkUtils>()
    private val playerHelper by inject<PlayerHelper>()

    /**
     * Held as properties so the play callbacks can read the adapter's current items when a row is
     * tapped.
     */
    private var listenedTracksAdapter: TrackLargeAdapter? = null
    private var tracksAdapter: TrackLargeAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_my_music_more, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager must be set before any show* method, because the scroll listener in
        // showListenedTracks casts it to LinearLayoutManager.
        requireView().recycler_view.layoutManager = LinearLayoutManager(context)
        // Any other type leaves the list without an adapter and only sets up the toolbar.
        when (vm.moreType) {
            DataType.ALBUM -> showAlbums()
            DataType.TRACK -> showTracks()
            DataType.LISTENED_TRACKS -> showListenedTracks()
            DataType.LOADED_TRACKS -> showLoadedTracks()
            DataType.PLAYLIST -> showPlaylists()
            DataType.SELECTION -> showSelections()
            DataType.ARTIST -> showPeople()
            else -> {}
        }
        if (vm.moreType != DataType.LISTENED_TRACKS) {
            // Listened-track paging state is reset with true whenever another type is shown;
            // showListenedTracks resets it itself with false before it loads.
            vm.clearMoreListenedTracks(true)
        }

        requireView().toolbar.inflateMenu(R.menu.menu_item_settings)
        requireView().toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            // The click is handled by opening settings, whichever menu item was pressed.
            false
        }

        requireView().toolbar.setNavigationIcon(R.drawable.ic_left_arrow_light)
        requireView().toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        vmPlayer.playerController.playerState.observe(
            viewLifecycleOwner,
            Observer<PlayerState> {
                // The placeholder copies the visibility of the activity's player view, and falls
                // back to GONE when there is no activity or no such view.
                requireView().player_placeholder.visibility = tj.tcell.music.R.id.player_view.let {
                    activity?.findViewById<ViewPlayer>(it)?.visibility ?: View.GONE
                }
            })
    }

    /**
     * Builds a vertical divider and swaps in the drawable named by the theme's list_divider
     * attribute; if the context or drawable can't be resolved, the default divider stays.
     */
    private fun getListDivider(): RecyclerView.ItemDecoration {
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        context?.run {
            ContextCompat.getDrawable(
                this,
                themeUtils.getDrawable(this, R.attr.list_divider)
            )?.let { dividerItemDecoration.setDrawable(it) }
        }
        return dividerItemDecoration
    }

    private fun showPeople() {
        requireView().toolbar.setTitle(R.string.toolbar_title_artists)
        val adapter = PeopleLargeAdapter()
        requireView().recycler_view.adapter = adapter
        requireView().recycler_view.addItemDecoration(getListDivider())
        vm.people.observe(
            viewLifecycleOwner,
            Observer { adapter.setItems(it) }
        )
    }

    private fun showPlaylists() {
        requireView().toolbar.setTitle(R.string.playlists)
        val adapter = PlaylistLargeAdapter()
        requireView().recycler_view.addItemDecoration(getListDivider())
        requireView().recycler_view.adapter = adapter
        vm.playlistInfo.observe(
            viewLifecycleOwner,
            Observer { adapter.setItems(it) }
        )
    }

    private fun showAlbums() {
        requireView().toolbar.setTitle(R.string.search_albums)
        val adapter = AlbumAdapter()
        requireView().recycler_view.adapter = adapter
        requireView().recycler_view.addItemDecoration(getListDivider())
        // Asks the view model to reload albums before observing, so the list can reflect a fresh
        // load.
        vm.reloadAlbums()
        vm.albums.observe(
            viewLifecycleOwner,
            Observer { adapter.setItems(it) }
        )
    }

    private fun showTracks() {
        requireView().toolbar.setTitle(R.string.search_tracks)
        tracksAdapter =
            TrackLargeAdapter(object :
                BaseTrackHolder.Callback {
                override fun playTrack(track: Track) {
                    tracksAdapter?.items?.let {
                        // Plays the whole visible list starting at the tapped track; indexOf gives
                        // the first match, or -1 if the track is no longer in the list.
                        playerHelper.playGeneric(it, it.indexOf(track))
                    }
                }
            })
        requireView().recycler_view.adapter = tracksAdapter
        requireView().recycler_view.addItemDecoration(getListDivider())
        vm.tracks.observe(
            viewLifecycleOwner,
            Observer<ArrayList<Track>> { tracksAdapter?.setItems(it) }
        )
    }

    private fun showListenedTracks() {
        requireView().toolbar.setTitle(R.string.listened_tracks)
        listenedTracksAdapter =
            TrackLargeAdapter(object :
                BaseTrackHolder.Callback {
                override fun playTrack(track: Track) {
                    listenedTracksAdapter?.items?.let {
                        playerHelper.playGeneric(it, it.indexOf(track))
                    }
                }
            })
        requireView().recycler_view.adapter = listenedTracksAdapter
        requireView().recycler_view.addItemDecoration(getListDivider())
        // Resets paging state before the first request, so pages from an earlier visit are not
        // appended again.
        vm.clearMoreListenedTracks(false)
        vm.listenedTracksMore.observe(
            viewLifecycleOwner,
            Observer
            <ArrayList<Track>> { listenedTracksAdapter?.addUniqueItems(it) })
        vm.isWaitingListenedTracksMore.observe(
            viewLifecycleOwner,
            Observer<Boolean> { requireView().progressbar.visibility = if (it == true) View.VISIBLE else View.GONE })
        // Requests the first page; later pages come from the scroll listener.
        vm.getMoreListenedTracks()
        requireView().recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (recyclerView.layoutManager as LinearLayoutManager?)?.run {
                    // Loads more once the last visible row is within five of the end: with 20
                    // items, position 15 gives 20 > 20 (no request) and position 16 gives 21 > 20
                    // (request). onScrolled fires on every scroll step, so this can call
                    // getMoreListenedTracks many times in a row.
                    if ((findLastVisibleItemPosition() + 5) > itemCount) {
                        vm.getMoreListenedTracks()
                    }
                }
                // Called on every scroll event with the vertical delta, whether or not a page was
                // requested.
                networkUtils.showInternetModeMessage(dy)
            }
        })
    }

    private fun showLoadedTracks() {
        requireView().toolbar.setTitle(R.string.loaded_tracks)
        // Declared as a nullable var first so the callback object below can refer to the adapter
        // it is passed into.
        var adapter: TrackLargeAdapter? = null
        adapter = TrackLargeAdapter(object :
            BaseTrackHolder.Callback {
            override fun playTrack(track: Track) {
                adapter?.items?.let {
                    playerHelper.playGeneric(it, it.indexOf(track))
                }
            }
        })
        requireView().recycler_view.adapter = adapter
        requireView().recycler_view.addItemDecoration(getListDivider())
        vm.loadedTracks.observe(
            viewLifecycleOwner,
            Observer { adapter?.setItems(it) }
        )
    }

    private fun showSelections() {
        requireView().toolbar.setTitle(R.string.search_selections)
        val adapter = SelectionRectListAdapter()
        requireView().recycler_view.adapter = adapter
        // Selections use the adapter's own shared decoration instead of the list divider.
        requireView().recycler_view.addItemDecoration(SelectionRectListAdapter.itemDecoration)
        vm.selections.observe(
            viewLifecycleOwner,
            Observer { adapter.setItems(it) }
        )
    }

    companion object {
        /**
         * Arguments are an empty Bundle; what the fragment shows depends only on vm.moreType.
         */
        fun newInstance() = FragmentMyMusicMore().apply {
            arguments = Bundle()
        }
    }
}
