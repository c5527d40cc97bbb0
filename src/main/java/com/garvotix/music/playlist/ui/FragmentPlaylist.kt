/*
 * Displays one playlist: its title, its track list, a summary of the track count and total
 * duration, a cover collage, and a play/pause button. onViewCreated sets up the views, asks the
 * view model to load the playlist id from the arguments, and subscribes to view-model, player and
 * connectivity LiveData, all bound to viewLifecycleOwner. Each player-related update is cached in
 * a field and then passed to updateIsPlaying. That method combines the cached values with the
 * loaded playlist to pick one of three button looks, or hides the button. The view model's
 * LOADING/ERROR/READY state decides whether the content, the error view or the progress bar is
 * visible.
 */
package com.garvotix.music.playlist.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.MultiImageView
import com.garvotix.music.core.ui.SimpleDividerItemDecoration
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.core.vm.VmNoInternet.ConnectionMode
import com.garvotix.music.playlist.vm.VmFragmentPlaylist
import com.garvotix.music.playlist.vm.VmFragmentPlaylist.State
import com.google.android.exoplayer2.Player
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class FragmentPlaylist : Fragment() {

    companion object {
        private const val KEY_PLAYLIST_ID = "KEY_PLAYLIST_ID"
        /**
         * Lives in the companion, so every instance shares it. newInstance sets it, and it is
         * reset to 0 after the first matching analytics event; 0 means nothing is pending. A later
         * newInstance call overwrites an id that has not been reported yet.
         */
        private var playlistIdToAnalytics: Int = 0

        /**
         * The id goes into the arguments bundle, so it is still available when the fragment is
         * recreated. It is also recorded as pending for the one-time open event.
         */
        fun newInstance(playlistId: Int): FragmentPlaylist {
            val bundle = Bundle()
            bundle.putInt(KEY_PLAYLIST_ID, playlistId)
            val f = FragmentPlaylist()
            playlistIdToAnalytics = playlistId
            f.arguments = bundle
            return f
        }
    }

    private val vm: VmFragmentPlaylist by viewModel()
    /**
     * Obtained with sharedViewModel, so this and vmNoInternet come from the activity's scope; vm
     * is scoped to this fragment.
     */
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()
    private val vmNoInternet: VmNoInternet by sharedViewModel()

    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val networkUtils: NetworkUtils by inject()
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlist, container, false)
    }

    /**
     * Filled from the display metrics in onViewCreated and used as both sides of the cover
     * collage, which makes it square. It stays 0 if there is no context.
     */
    private var screenWidth: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.screen_playlist)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_item_settings)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Every menu item opens settings, whatever its id.
                when (item.itemId) {
                    else -> {
                        navigation.showSettings()
                    }
                }
                return false
            }
        })
        context?.let {
            val d = requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon
            d?.setColorFilter(themeUtils.getColor(it, R.attr.toolbar_text), PorterDuff.Mode.SRC_IN)
            val dm = it.resources.displayMetrics
            screenWidth = dm.widthPixels
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fragmentManager?.popBackStack()
            }
        })

        val context = view.context

        val multiImage = MultiImageView(context, requireView().findViewById<FrameLayout>(R.id.cover_imageview), screenWidth, screenWidth)

        // Seeds the adapter with the tracks the view model already holds. A recreated view can
        // then show them before the observer first fires.
        adapter.setItems(vm.tracks.value)
        // The list does not nest-scroll on its own, so scrolling is handled by the enclosing
        // NestedScrollView.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
        this.context?.let { requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(SimpleDividerItemDecoration(it)) }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // Start with the progress bar shown until the state observer reports a state.
        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // This observer is tied to viewLifecycleOwner, since its body calls requireView(). It
        // stops receiving updates when the view is destroyed.
        vm.playlist.observe(viewLifecycleOwner, Observer {
            it?.let {
                requireView().findViewById<TextView>(R.id.title).text = it.title
            }
            // This is also called when the playlist is null.
            adapter.setParentPlaylist(it)
            updateIsPlaying()
            // The open event is sent only once: when the loaded id matches the pending id and that
            // id is not 0. Clearing it afterwards stops a re-emission or a recreated view from
            // reporting again.
            if (it != null && it.id == playlistIdToAnalytics && playlistIdToAnalytics != 0) {
                Analytics.Content.playlistOpen(it.id, it.title)
                playlistIdToAnalytics = 0
            }
        })

        vm.tracks.observe(viewLifecycleOwner, Observer {
            adapter.setItems(it)
            // The total is split by 60 into h and m. Durations of 100 and 35 give sum 135, shown
            // as "02:15". h has no upper limit, and padStart only pads, so a large total gives
            // more than two digits.
            val sum = it.sumBy { it.duration }
            val h = sum / 60
            val m = sum % 60
            val hs = getString(R.string.tracks_count, it.size)
            requireView().findViewById<TextView>(R.id.duration).text = "$hs, " +
                    h.toString().padStart(2, '0') + ":" + m.toString().padStart(2, '0')

            // The collage is rebuilt from scratch on every emission. Tracks with a null cover add
            // nothing.
            multiImage.clearSources()
            it.forEach {
                it.cover?.let {
                    multiImage.addSource(it)
                }
            }
            multiImage.draw()
        })

        // Each state shows exactly one of the three views: the content, the error view or the
        // progress bar.
        vm.state.observe(viewLifecycleOwner, Observer {
            it?.let {
                when (it) {
                    State.LOADING -> {
                        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                        requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    }
                    State.ERROR -> {
                        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                        requireView().findViewById<ViewLoadError>(R.id.no_internet).show()
                        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                    State.READY -> {
                        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.VISIBLE
                        requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    }
                }
            }
        })

        // The retry button reloads the same id. With no arguments nothing loads, and retry stays
        // unset.
        arguments?.let {
            val playlistId = it.getInt(KEY_PLAYLIST_ID)
            vm.loadData(playlistId)
            requireView().findViewById<ViewLoadError>(R.id.no_internet).setRetryClickListener {
                vm.loadData(playlistId)
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vm.showMenuClick()
            }
        })

        // The three player observers below store the latest value and then recompute the button.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer {
            currentPlayerState = it
            updateIsPlaying()
        })

        vmPlayer.playerController.exoPlayerState.observe(viewLifecycleOwner, Observer {
            currentInternalPlayerState = it
            updateIsPlaying()
        })

        vmPlayer.currentPlaylistInfo.observe(viewLifecycleOwner, Observer {
            if (it != null && it.type == ListInfo.Type.PLAYLIST) {
                currentPlayingPlaylistId = it.id
            } else {
                currentPlayingPlaylistId = 0
            }
            updateIsPlaying()
        })
        // The error value itself is not used; it only triggers a recompute.
        vmPlayer.playerController.error.observe(viewLifecycleOwner, Observer {
            updateIsPlaying()
        })
        // On reconnecting, a load that ended in ERROR is retried automatically. Any other state is
        // left as it is.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(it)
            if (it.equals(ConnectionMode.CONNECTED) && vm.state.value == State.ERROR) {
                requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                arguments?.let {
                    vm.loadData(it.getInt(KEY_PLAYLIST_ID))
                }
            }
        })

        requireView().findViewById<NestedScrollView>(R.id.main).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // The scroll delta is passed on: positive while content scrolls up (finger moving
                // up), negative the other way.
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        })
        // Applied once here so the button is correct before any player observer fires.
        updateIsPlaying()
    }

    /**
     * These defaults mean nothing is playing, so a loaded playlist shows the play button until the
     * player reports.
     */
    private var currentPlayerState: PlayerState = PlayerState.IDLE
    private var currentInternalPlayerState = Player.STATE_IDLE
    private var currentPlayingPlaylistId = 0

    /**
     * Created together with the fragment instance, not the view, so it is reused across view
     * recreations. Tapping a track goes to vm.play.
     */
    private var adapter = TrackLargeAdapter(
            object : BaseTrackHolder.Callback {
                override fun playTrack(track: Track) {
                    vm.play(track)
                }
            }
    )

    private var images: List<ImageView>? = null

    /**
     * Also makes player_stub match the activity's player view visibility, and GONE if there is
     * none. The button is hidden when the playlist is not loaded or has no tracks.
     */
    private fun updateIsPlaying() {
        val player = activity?.findViewById<ViewPlayer>(R.id.player_view)
        requireView().findViewById<View>(R.id.player_stub).visibility = player?.visibility ?: View.GONE
        val pId = vm.playlist.value?.id ?: 0
        val tracksCount = vm.playlist.value?.tracks ?: 0

        // Only this playlist's own playback decides the button state; any other playlist shows as paused
        val state = if (pId <= 0 || tracksCount <= 0) {
            null
        } else if (currentPlayingPlaylistId != pId) {
            PlayerState.PAUSED
        } else {
            if (currentPlayerState == PlayerState.PLAYING) {
                PlayerState.PLAYING
            } else if (currentInternalPlayerState == Player.STATE_IDLE) {
                PlayerState.PAUSED
            } else if (currentPlayerState == PlayerState.LOADING) {
                PlayerState.LOADING
            } else if (currentInternalPlayerState == Player.STATE_BUFFERING) {
                PlayerState.LOADING
            } else {
                PlayerState.PAUSED
            }
        }

        when (state) {
            PlayerState.PLAYING -> showPlaying()
            PlayerState.PAUSED -> showPaused()
            PlayerState.LOADING -> showLoading()
            else -> {
                requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.play_button).visibility = View.GONE
            }
        }
    }

    private fun showPaused() {
        // The click handler is reinstalled on each call so it reads the current playlist ids. If
        // this playlist is the one the player holds, playback resumes; otherwise the whole
        // playlist is started through the view model.
        requireView().findViewById<ImageView>(R.id.play_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_play_icon_big)
        requireView().findViewById<ImageView>(R.id.play_button).setOnClickListener(View.OnClickListener {
            if (currentPlayingPlaylistId == (vm.playlist.value?.id ?: 0)) {
                playerController.play()
            } else {
                vm.playPlaylist()
            }
        })
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
    }

    private fun showLoading() {
        // The click listener is removed, so tapping does nothing while loading.
        requireView().findViewById<ImageView>(R.id.play_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_progress_icon_big)
        requireView().findViewById<ImageView>(R.id.play_button).setOnClickListener(null)
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.VISIBLE
    }

    private fun showPlaying() {
        // Tapping pauses the player; the button then changes when the player state observer fires.
        requireView().findViewById<ImageView>(R.id.play_button).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_pause_icon_big)
        requireView().findViewById<ImageView>(R.id.play_button).setOnClickListener(View.OnClickListener {
            playerController.pause()
        })
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility = View.GONE
    }
}
