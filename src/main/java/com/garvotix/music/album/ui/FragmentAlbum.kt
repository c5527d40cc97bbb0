/*
 * Shows one album's screen: cover, title, track list with total length, a like button and a play
 * button whose look follows the shared player. On view creation it asks VmFragmentAlbum to load
 * the album id taken from its arguments, then reacts to that view model's LiveData for album,
 * tracks, focused track, load state and likes. It also watches the player's state, its internal
 * player state and the current playlist. Any of these changes calls updateIsPlaying, which picks
 * loading, playing or paused for the play button. Connection changes from VmNoInternet can trigger
 * a reload after an error.
 */
package com.garvotix.music.album.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvotix.music.R
import com.garvotix.music.album.vm.VmFragmentAlbum
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.SimpleDividerItemDecoration
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.google.android.exoplayer2.Player
import kotlinx.android.synthetic.main.fragment_album.view.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class FragmentAlbum : Fragment() {
    companion object {
        private const val KEY_ALBUM_ID = "KEY_ALBUM_ID"
        private const val KEY_TRACK_TO_PLAY_ID = "KEY_TRACK_TO_PLAY_ID"

        /**
         * The album id is always stored, but the track id only when positive, so a missing key
         * later reads back as 0. The album id is also copied into the shared companion field used
         * for one-time analytics.
         */
        fun newInstance(albumId: Int, trackToPlayId: Int = 0): FragmentAlbum {
            val args = Bundle()
            args.putInt(KEY_ALBUM_ID, albumId)
            if (trackToPlayId > 0) {
                args.putInt(KEY_TRACK_TO_PLAY_ID, trackToPlayId)
            }
            val fragment = FragmentAlbum()
            albumIdToAnalytics = albumId
            fragment.arguments = args
            return fragment
        }

        /**
         * This field lives in the companion, so all instances share it and the latest newInstance
         * call overwrites it. It is reset to 0 once the matching album has been logged.
         */
        private var albumIdToAnalytics = 0
    }

    internal val vm: VmFragmentAlbum by viewModel()
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()
    private val vmNoInternet: VmNoInternet by sharedViewModel()

    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val prefs: Prefs by inject()
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()
    private val networkUtils: NetworkUtils by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    /**
     * Holds 0 whenever the player's current list is not an album, so it never matches a loaded
     * album id.
     */
    private var currentPlayingAlbumId: Int = 0
    private var screenWidth: Int = 0
    private var currentPlayerState: PlayerState = PlayerState.IDLE
    /**
     * Kept apart from currentPlayerState because updateIsPlaying weighs both values when choosing
     * what the play button shows.
     */
    private var currentInternalPlayerState: Int = Player.STATE_IDLE

    /**
     * The adapter belongs to the fragment rather than to its view, so a recreated view reuses it.
     * Track taps are passed straight to vm.play.
     */
    internal val trackLargeAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            vm.play(track)
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_album, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.toolbar.setTitle(R.string.screen_album)
        view.toolbar.inflateMenu(R.menu.menu_item_settings)
        view.toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        context?.let { ctx ->
            view.toolbar.navigationIcon?.setColorFilter(themeUtils.getColor(ctx, R.attr.toolbar_text), PorterDuff.Mode.SRC_IN)
            val displayMetrics = ctx.resources.displayMetrics
            screenWidth = displayMetrics.widthPixels
        }
        view.toolbar.setNavigationOnClickListener {
            fragmentManager?.popBackStack()
        }

        // Seeds the adapter with tracks the view model already holds, so a recreated view can list
        // them before the observer fires.
        trackLargeAdapter.setItems(vm.tracks.value)
        // The list sits inside the NestedScrollView main, which does all the scrolling;
        // smoothScrollTo and the scroll listener below act on main.
        view.recycler_view.isNestedScrollingEnabled = false
        view.recycler_view.layoutManager = LinearLayoutManager(activity)
        context?.let {
            view.recycler_view.addItemDecoration(SimpleDividerItemDecoration(it))
        }
        view.recycler_view.adapter = trackLargeAdapter

        // Starts in the loading look until vm.state emits.
        view.main.visibility = View.GONE
        view.progress.visibility = View.VISIBLE
        view.description.visibility = View.GONE
        view.read_description_more.visibility = View.GONE

        vm.albumFull.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                val imageUri = it.cover
                val imageView = view.image
                // The cover is requested as a square screenWidth by screenWidth; in offline mode
                // only the cache is used.
                ImageManager.setImage(imageUri, imageView, screenWidth, screenWidth, ResizeType.resize, R.drawable.ic_album_cover_375, onlyCache = prefs.isOffline())
                view.title.text = it.name
                // Logs the open once: for example, newInstance(42) sets the field to 42, the first
                // album with id 42 is logged, then the field goes to 0.
                if (it.id == albumIdToAnalytics && albumIdToAnalytics != 0) {
                    Analytics.Content.albumOpen(it.id, it.name)
                    albumIdToAnalytics = 0
                }
            }
            // Both run even when the album value is null, so the buttons always match the current
            // data.
            setupLikeButton()
            updateIsPlaying()
        })

        // getInt gives 0 when the key is absent, which is the case newInstance creates for ids of
        // 0 or below.
        val trackToPlayId = arguments?.getInt(KEY_TRACK_TO_PLAY_ID) ?: 0
        vm.tracks.observe(viewLifecycleOwner, Observer {
            trackLargeAdapter.setItems(it)
            // The sum is split into the quotient and remainder of 60, each padded to two digits: a
            // total of 125 shows as "02:05".
            val totalDuration = it.sumBy { t -> t.duration }
            val hours = totalDuration / 60
            val minutes = totalDuration % 60
            val tracksCountString = getString(R.string.tracks_count, it.count())
            view.duration.text = "$tracksCountString, ${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}"
            updateIsPlaying()

            // Runs on every tracks emission, always with the same id from the arguments.
            vm.playTrack(trackToPlayId)
        })

        vm.focusedTrackId.observe(viewLifecycleOwner, Observer { trackId ->
            val index = trackLargeAdapter.items.indexOfFirst { it.id == trackId }
            // once laid out, scroll so the focused track sits in the middle of the visible area
            view.recycler_view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // Row offset is index times this one height, so the math treats every row as
                    // the same height.
                    val itemHeight = trackLargeAdapter.itemSize().second
                    val recyclerViewTop = view.recycler_view.y.toInt()
                    val mainBottom = view.main.measuredHeight

                    // The fragment's current view is looked up when the delayed task runs, so
                    // nothing scrolls if the view is gone by then.
                    Handler().postDelayed({
                        // Centers the row: top 400, index 3, height 100 and main height 800 give
                        // 400 + 300 - 350 = 350.
                        this@FragmentAlbum.view?.main?.smoothScrollTo(0, recyclerViewTop + index * itemHeight - (mainBottom - itemHeight) / 2)
                    }, 50)
                }
            })
        })

        // Each known state shows exactly one of the main content, the no-internet panel or the
        // progress bar.
        vm.state.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            when (it) {
                VmFragmentAlbum.State.LOADING -> {
                    view.main.visibility = View.GONE
                    view.no_internet.hide()
                    view.progress.visibility = View.VISIBLE
                }
                VmFragmentAlbum.State.ERROR -> {
                    view.main.visibility = View.GONE
                    view.no_internet.show()
                    view.progress.visibility = View.GONE
                }
                VmFragmentAlbum.State.READY -> {
                    view.main.visibility = View.VISIBLE
                    view.no_internet.hide()
                    view.progress.visibility = View.GONE
                }
                else -> {
                }
            }
        })

        vm.updateLike.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                setupLikeButton()
            }
        })

        // The same argument id is used for the first load and for every retry from the no-internet
        // panel.
        arguments?.let { args ->
            val id = args.getInt(KEY_ALBUM_ID)
            vm.loadData(id)
            view.no_internet.setRetryClickListener {
                vm.loadData(id)
            }
        }

        view.btn_menu.setOnClickListener {
            navigation.showAlbumMenu(vm.albumFull.value as Album?)
        }

        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer {
            currentPlayerState = it
            updateIsPlaying()
        })
        vmPlayer.playerController.exoPlayerState.observe(viewLifecycleOwner, Observer {
            currentInternalPlayerState = it
            updateIsPlaying()
        })
        vmPlayer.currentPlaylistInfo.observe(viewLifecycleOwner, Observer {
            // Only album lists set the id, which lets updateIsPlaying tell whether this album is
            // the one in the player.
            if (it?.type == ListInfo.Type.ALBUM) {
                currentPlayingAlbumId = it.id
            } else {
                currentPlayingAlbumId = 0
            }
            updateIsPlaying()
        })
        vmPlayer.playerController.error.observe(viewLifecycleOwner, Observer {
            updateIsPlaying()
        })

        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            view.no_internet.refresh(it)
            // A reload happens only when the connection returns while the screen is in ERROR, not
            // during a load or after success.
            if (it == VmNoInternet.ConnectionMode.CONNECTED && vm.state.value == VmFragmentAlbum.State.ERROR) {
                view.no_internet.hide()
                arguments?.let { args ->
                    val id = args.getInt(KEY_ALBUM_ID)
                    vm.loadData(id)
                }
            }
        })

        // The scroll delta is positive when scrolling down and negative when scrolling up.
        view.main.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            networkUtils.showInternetModeMessage(scrollY - oldScrollY)
        }

        // The final call sets the play button from whatever values are present before any observer
        // has fired.
        updateIsPlaying()
    }

    /**
     * The icon follows vm.isCurrentAlbumLiked, and the click listener is set again on every call;
     * it is called whenever the album or the like state changes.
     */
    private fun setupLikeButton() {
        context?.let { ctx ->
            if (vm.isCurrentAlbumLiked()) {
                view?.btn_like?.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_like_full_20dp))
            } else {
                view?.btn_like?.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_like))
            }
        }
        view?.btn_like?.setOnClickListener {
            vm.likeClick()
        }
    }

    private fun updateIsPlaying() {
        // The stub copies the visibility of the activity's player view and becomes GONE when that
        // view can't be found.
        view?.player_stub?.visibility = activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE

        val albumId = vm.albumFull.value?.id ?: 0
        val tracksCount = vm.tracks.value?.count() ?: 0
        // With no album id or no tracks, both the play button and its progress are hidden and no
        // player state is checked.
        if (albumId <= 0 || tracksCount <= 0) {
            view?.player_preparing_progress?.visibility = View.GONE
            view?.play_button?.visibility = View.GONE
            return
        }
        // only the album that is currently in the player can show playing or loading
        var isPlaying = when {
            // Order matters: another album in the player always means paused; PLAYING beats an
            // idle internal state; an idle internal state beats LOADING, so LOADING with
            // STATE_IDLE shows paused.
            currentPlayingAlbumId != albumId -> PlayerState.PAUSED
            currentPlayerState == PlayerState.PLAYING -> PlayerState.PLAYING
            currentInternalPlayerState == Player.STATE_IDLE -> PlayerState.PAUSED
            currentPlayerState == PlayerState.LOADING -> PlayerState.LOADING
            currentInternalPlayerState == Player.STATE_BUFFERING -> PlayerState.LOADING
            else -> PlayerState.PAUSED
        }

        when (isPlaying) {
            PlayerState.PLAYING -> showPlaying()
            PlayerState.PAUSED -> showPaused()
            PlayerState.LOADING -> showLoading()
            else -> {
            }
        }
    }

    /**
     * The click listener is cleared, so taps do nothing while loading.
     */
    private fun showLoading() {
        view?.play_button?.visibility = View.VISIBLE
        view?.play_button?.setImageResource(R.drawable.ic_progress_icon_big)
        view?.play_button?.setOnClickListener(null)
        view?.player_preparing_progress?.visibility = View.VISIBLE
    }

    private fun showPlaying() {
        view?.play_button?.visibility = View.VISIBLE
        view?.play_button?.setImageResource(R.drawable.ic_pause_icon_big)
        // While playing, a tap only pauses, without checking which album is in the player.
        view?.play_button?.setOnClickListener {
            playerController.pause()
        }
        view?.player_preparing_progress?.visibility = View.GONE
    }

    private fun showPaused() {
        view?.play_button?.visibility = View.VISIBLE
        view?.play_button?.setImageResource(R.drawable.ic_play_icon_big)
        view?.play_button?.setOnClickListener {
            // Resumes the player if this album is already its list; otherwise asks the view model
            // to start this album.
            if (currentPlayingAlbumId == vm.albumFull.value?.id ?: 0)
                playerController.play()
            else
                vm.playAlbum()
        }
        view?.player_preparing_progress?.visibility = View.GONE
    }
}
