/*
 * Shows one selection: its cover, title, expandable description, like button, track list with
 * total duration, and a play/pause button tied to the shared player. onViewCreated wires the
 * views, then registers LiveData observers on the screen's own view model, the activity-shared
 * player view model and the no-internet view model, and only then starts the load from the id in
 * the arguments. Each observer writes into views or into the cached player fields, and most of
 * them end in updateIsPlaying, which rebuilds the play button from those fields together with the
 * loaded selection. Instances should come from newInstance, which fills the arguments and arms the
 * one-shot open analytics.
 */
package com.garvotix.music.selection.ui

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.app.AlertDialog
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
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.SimpleDividerItemDecoration
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.selection.vm.VmFragmentSelection
import com.google.android.exoplayer2.Player
import kotlin.text.padStart
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class FragmentSelection : Fragment() {

    /**
     * Scoped to this fragment. The player and no-internet view models below come from
     * sharedViewModel, so they are shared with the activity and with other fragments that use
     * them.
     */
    private val vm by viewModel<VmFragmentSelection>()
    private val vmPlayer by sharedViewModel<VmActivityMainPlayer>()
    private val vmNoInternet by sharedViewModel<VmNoInternet>()

    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val networkUtils: NetworkUtils by inject()
    private val internetModeUtils: InternetModeUtils by inject()
    private val prefs: Prefs by inject()
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()

    /**
     * Last values seen from the player observers. They are cached so updateIsPlaying can combine
     * all three whenever any one of them changes. currentPlayingSelectionId is 0 whenever the
     * active playlist is not a selection.
     */
    private var currentPlayerState: PlayerState = PlayerState.IDLE
    private var currentInternalPlayerState: Int = Player.STATE_IDLE
    private var currentPlayingSelectionId: Int = 0

    /**
     * Built with the fragment, not with the view, so it survives view recreation. A tapped track
     * is passed straight to vm.play.
     */
    private val trackLargeAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            vm.play(track)
        }
    })

    /**
     * Filled in onViewCreated only when a context is present, and 0 otherwise. It is used both as
     * the square cover size and as the width for measuring the description, so it must be set
     * before the selection observer fires.
     */
    private var screenWidth = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_album, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.screen_selection)
            inflateMenu(R.menu.menu_item_settings)
            // Any menu item opens settings. Returning false reports the click as not consumed.
            setOnMenuItemClickListener {
                navigation.showSettings()
                false
            }
            // Tints the back icon with the toolbar text colour from the theme, and caches the
            // display width for later layout work.
            this@FragmentSelection.context?.let { context ->
                navigationIcon?.setColorFilter(
                    themeUtils.getColor(
                        context,
                        R.attr.toolbar_text
                    ), PorterDuff.Mode.SRC_IN
                )
                val displayMetrics = context.resources.displayMetrics
                screenWidth = displayMetrics.widthPixels
            }
            setNavigationOnClickListener {
                fragmentManager?.popBackStack()
            }
        }

        // Seeds the list with whatever tracks the view model already holds, so a recreated view
        // shows them before the observer delivers again.
        trackLargeAdapter.setItems(vm.tracks.value)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.isNestedScrollingEnabled = false
            it.layoutManager = LinearLayoutManager(activity)
            context?.let { context -> it.addItemDecoration(SimpleDividerItemDecoration(context)) }
            it.adapter = trackLargeAdapter
        }

        // Starting state is the progress bar with the content hidden. The state observer below
        // replaces it once loading reports READY or ERROR.
        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // Mirrors the activity's player view visibility onto the stub, using GONE when no activity
        // or player view is found. updateIsPlaying repeats this on each player change.
        requireView().findViewById<View>(R.id.player_stub).also {
            it.visibility =
                activity?.findViewById<ViewPlayer>(R.id.player_view)?.visibility ?: View.GONE
        }
        // Captured by the tracks observer. It is assigned its real value from the arguments before
        // that observer is registered.
        var cachedTrackToPlayFromNotification = 0

        vm.selection.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Cover is requested as a screenWidth square crop. In offline mode only a cached
                // image is used, with the compilation placeholder as the fallback.
                ImageManager.setImage(
                    it.cover,
                    requireView().findViewById<ImageView>(R.id.image),
                    screenWidth,
                    screenWidth,
                    ResizeType.crop,
                    R.drawable.ic_compilation_cover_180,
                    onlyCache = prefs.isOffline
                )

                requireView().findViewById<TextView>(R.id.title).text = it.title
                setupReadMoreButton(it)

                // One-shot open event: newInstance(42) sets the companion field to 42, the first
                // emission of selection 42 logs it, and the field is reset to 0 so later emissions
                // or view recreation do not log it again.
                if (it.id == selectionIdToAnalytics && selectionIdToAnalytics != 0) {
                    Analytics.Content.selectionOpen(it.id, it.title)
                    selectionIdToAnalytics = 0
                }
            }
            // Runs even when the selection is null, so the like icon and play button always
            // reflect the current value.
            setupLikeButton()
            updateIsPlaying()
        })

        cachedTrackToPlayFromNotification = arguments?.getInt(KEY_TRACK_TO_PLAY_ID, 0) ?: 0

        // Each delivery replaces the whole list and redraws the summary line. Durations are summed
        // in seconds: 754 becomes 12 min 34 s, shown as "12:34", and 65 becomes "01:05". Minutes
        // are not wrapped at 60, so 3700 seconds shows "61:40".
        vm.tracks.observe(viewLifecycleOwner, Observer { tracks ->
            trackLargeAdapter.setItems(tracks)
            trackLargeAdapter.notifyDataSetChanged()
            val totalDuration = tracks.sumBy { it.duration }
            val totalDurationMinutes = totalDuration / 60
            val totalDurationSeconds = totalDuration % 60
            val tracksCount = getString(R.string.tracks_count, tracks.size)

            requireView().findViewById<TextView>(R.id.duration).apply {
                text = "$tracksCount, ${
                    totalDurationMinutes.toString().padStart(2, '0')
                }:${
                    totalDurationSeconds.toString().padStart(2, '0')
                }"
            }
            // Called on every tracks update, passing 0 when the fragment was not opened from a
            // notification.
            vm.playFromNotification(cachedTrackToPlayFromNotification)
        })

        // The three states are mutually exclusive: exactly one of content, error view and progress
        // bar is visible after each emission.
        vm.state.observe(viewLifecycleOwner, Observer {
            when (it) {
                VmFragmentSelection.State.LOADING -> {
                    requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                        View.VISIBLE
                }
                VmFragmentSelection.State.ERROR -> {
                    requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet)
                        .show()
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                        View.GONE
                }
                VmFragmentSelection.State.READY -> {
                    requireView().findViewById<NestedScrollView>(R.id.main).visibility =
                        View.VISIBLE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                        View.GONE
                }
            }
        })

        vm.updateLike.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                setupLikeButton()
            }
        })

        // The id defaults to 0 when the key is absent. The retry button reloads the same id. If
        // arguments are null nothing is loaded and the progress bar stays up.
        arguments?.getInt(KEY_SELECTION_ID, 0)?.let {
            vm.loadData(it)
            requireView().findViewById<ViewLoadError>(R.id.no_internet)
                .setRetryClickListener { vm.loadData(it) }
        }

        requireView().findViewById<ImageView>(R.id.btn_menu).setOnClickListener {
            // Passes the current selection, which is null if nothing has loaded yet.
            navigation.showSelectionMenu(vm.selection.value)
        }

        // The next three observers only refresh a cached field and recompute. The error observer
        // ignores its value and just recomputes.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer {
            currentPlayerState = it
            updateIsPlaying()
        })
        vmPlayer.playerController.exoPlayerState.observe(viewLifecycleOwner, Observer {
            currentInternalPlayerState = it
            updateIsPlaying()
        })
        vmPlayer.currentPlaylistInfo.observe(viewLifecycleOwner, Observer {
            // Only a SELECTION playlist keeps its id. Album or other list types reset it to 0, so
            // this screen shows as paused.
            if (it?.type == ListInfo.Type.SELECTION) {
                currentPlayingSelectionId = it.id
            } else currentPlayingSelectionId = 0
            updateIsPlaying()
        })
        vmPlayer.playerController.error.observe(viewLifecycleOwner, Observer {
            updateIsPlaying()
        })

        // The error view always refreshes its mode. A reload is triggered only when the connection
        // returns while the screen is in ERROR, so a successful screen is not reloaded.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer { connectionMode ->
            requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(connectionMode)
            if (connectionMode == VmNoInternet.ConnectionMode.CONNECTED && vm.state.value == VmFragmentSelection.State.ERROR) {
                requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                arguments?.getInt(KEY_SELECTION_ID, 0)?.let { vm.loadData(it) }
            }
        })

        requireView()
            .findViewById<NestedScrollView>(R.id.main)
            .setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    networkUtils.showInternetModeMessage(scrollY - oldScrollY)
                }
            )

        // Sets up the play button from whatever state the fields and view model hold before any
        // observer has fired.
        updateIsPlaying()
    }

    /**
     * Called on every selection emission and like update. It re-reads the liked flag from the view
     * model and re-attaches the click listener each time.
     */
    private fun setupLikeButton() {
        configureLike(vm.isCurrentSelectionLiked())
        requireView().findViewById<ImageView>(R.id.btn_like).setOnClickListener {
            vm.likeClick()
        }
    }

    private fun configureLike(isLiked: Boolean) {
        if (isLiked) {
            requireView().findViewById<ImageView>(R.id.btn_like)
                .setImageResource(R.drawable.ic_like_full_20dp)
        } else {
            requireView().findViewById<ImageView>(R.id.btn_like)
                .setImageResource(R.drawable.ic_like)
        }
    }

    /**
     * Renders the description as HTML, choosing the API 24+ overload or the deprecated one. It
     * hides both the text and the toggle when the description is blank or no context is available.
     * Each call resets the text to 3 lines and the toggle label to read more.
     */
    private fun setupReadMoreButton(selection: Selection) {
        context?.let { context ->
            if (selection.description.isNotBlank()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requireView().findViewById<TextView>(R.id.description)
                        .text = Html.fromHtml(
                        selection.description,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                } else {
                    @Suppress("DEPRECATION")
                    requireView().findViewById<TextView>(R.id.description)
                        .text = Html.fromHtml(selection.description)
                }

                // Off-screen copy of the description, measured to count its lines
                val dummyTextView = TextView(context).apply {
                    text = requireView().findViewById<TextView>(R.id.description).text
                    measure(
                        View.MeasureSpec.makeMeasureSpec(
                            screenWidth,
                            View.MeasureSpec.EXACTLY
                        ),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                }
                // Decided once per setup and captured by the listener. Up to 3 lines hides the
                // toggle. 4 to 10 lines toggles in place; for example, 7 lines expands from 3 to
                // 10 and collapses back. More than 10 lines, for example 15, opens a dialog with
                // the full text instead.
                val isDisplayReadMore = dummyTextView.lineCount > DESCRIPTION_MAX_LINES
                if (dummyTextView.lineCount > DESCRIPTION_DEFAULT_LINES) {
                    requireView().findViewById<TextView>(R.id.read_description_more).apply {
                        visibility = View.VISIBLE
                        setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (isDisplayReadMore) {
                                    val view = layoutInflater
                                        .inflate(
                                            R.layout.dialog_people_info,
                                            null
                                        )
                                    val description =
                                        view.findViewById<TextView>(R.id.description).apply {
                                            text = requireView().findViewById<TextView>(R.id.description).text
                                        }

                                    // The dialog reuses the people-info layout, wrapped in the
                                    // light app theme. It shows the already-parsed description
                                    // text.
                                    val alertDialog = AlertDialog.Builder(
                                        ContextThemeWrapper(
                                            context,
                                            R.style.AppTheme_Light
                                        )
                                    ).setView(view).create()
                                    description.setOnClickListener {
                                        alertDialog.show()
                                    }
                                    alertDialog.show()
                                } else {
                                    // Any maxLines other than 3 counts as expanded, so this
                                    // collapses to 3. Otherwise it expands to 10 and relabels the
                                    // button to collapse.
                                    if (requireView().findViewById<TextView>(R.id.description).maxLines != DESCRIPTION_DEFAULT_LINES) {
                                        requireView().findViewById<TextView>(R.id.description).maxLines =
                                            DESCRIPTION_DEFAULT_LINES
                                        requireView().findViewById<TextView>(R.id.read_description_more)
                                            .setText(R.string.people_description_read_more)
                                    } else {
                                        requireView().findViewById<TextView>(R.id.description).maxLines =
                                            DESCRIPTION_MAX_LINES
                                        requireView().findViewById<TextView>(R.id.read_description_more)
                                            .setText(R.string.people_description_collapse)
                                    }
                                }
                            }
                        })
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.read_description_more).visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.read_description_more)
                    .setText(R.string.people_description_read_more)
                requireView().findViewById<TextView>(R.id.description).apply {
                    visibility = View.VISIBLE
                    maxLines = DESCRIPTION_DEFAULT_LINES
                }
                // Skips the final hiding below, which only applies when the description is blank
                // or the context is missing.
                return
            }
        }

        requireView().findViewById<TextView>(R.id.read_description_more).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
    }

    /**
     * Rebuilds the play button from the cached player fields and the loaded selection. The button
     * and spinner are hidden unless the selection has a positive id and a non-empty track list of
     * its own. This check reads selection.tracks, not vm.tracks.
     */
    private fun updateIsPlaying() {
        requireView().findViewById<View>(R.id.player_stub).visibility = activity?.let {
            it.findViewById<ViewPlayer>(R.id.player_view)?.visibility ?: View.GONE
        } ?: View.GONE

        val selectionId = vm.selection.value?.id ?: 0
        val tracksCount = vm.selection.value?.tracks?.size ?: 0
        if (selectionId > 0 && tracksCount > 0) {
            // A different playing list always shows paused. For this selection, the checks run in
            // order: PLAYING wins, then an idle internal player means paused, then controller
            // LOADING or internal buffering means loading. For example, controller LOADING with
            // the internal player IDLE yields paused.
            val state = if (currentPlayingSelectionId != selectionId) {
                PlayerState.PAUSED
            } else {
                when {
                    currentPlayerState == PlayerState.PLAYING -> PlayerState.PLAYING
                    currentInternalPlayerState == Player.STATE_IDLE -> PlayerState.PAUSED
                    currentPlayerState == PlayerState.LOADING -> PlayerState.LOADING
                    currentInternalPlayerState == Player.STATE_BUFFERING -> PlayerState.LOADING
                    else -> PlayerState.PAUSED
                }
            }

            when (state) {
                PlayerState.PLAYING -> showPlaying()
                PlayerState.PAUSED -> showPaused()
                PlayerState.LOADING -> showLoading()
            }
        } else {
            requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.play_button).visibility = View.GONE
        }
    }

    /**
     * The spinner icon carries no click listener, so taps are ignored while loading.
     */
    private fun showLoading() {
        requireView().findViewById<ImageView>(R.id.play_button).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_progress_icon_big)
            setOnClickListener(null)
        }
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility =
            View.VISIBLE
    }

    /**
     * Pause goes straight to the injected controller, not through the view model.
     */
    private fun showPlaying() {
        requireView().findViewById<ImageView>(R.id.play_button).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_pause_icon_big)
            setOnClickListener {
                playerController.pause()
            }
        }
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility =
            View.GONE
    }

    /**
     * Resumes the controller when this selection is already the active list; otherwise asks the
     * view model to start the selection. The id falls back to 0, so a null selection never
     * matches.
     */
    private fun showPaused() {
        requireView().findViewById<ImageView>(R.id.play_button).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_play_icon_big)
            setOnClickListener {
                if (currentPlayingSelectionId == vm.selection.value?.id ?: 0)
                    playerController.play()
                else
                    vm.playSelection()
            }
        }
        requireView().findViewById<ProgressBar>(R.id.player_preparing_progress).visibility =
            View.GONE
    }

    companion object {
        private const val KEY_SELECTION_ID = "KEY_SELECTION_ID"
        private const val KEY_TRACK_TO_PLAY_ID = "KEY_TRACK_TO_PLAY_ID"
        /**
         * The track id is stored only when it is non-zero, so an absent key reads back as 0 in
         * onViewCreated. The analytics id is set on the companion field, not in the bundle.
         */
        fun newInstance(selectionId: Int, trackToPlayFromNotification: Int = 0): FragmentSelection {
            val bundle = Bundle()
            bundle.putInt(KEY_SELECTION_ID, selectionId)
            if (trackToPlayFromNotification != 0) bundle.putInt(
                KEY_TRACK_TO_PLAY_ID,
                trackToPlayFromNotification
            )
            return FragmentSelection().apply {
                selectionIdToAnalytics = selectionId
                arguments = bundle
            }
        }

        /**
         * A single field shared by all instances, so each newInstance call overwrites the value
         * that is pending for the open event.
         */
        private var selectionIdToAnalytics = 0

        /**
         * Line thresholds: the collapsed description height, and the most lines shown in place
         * before the dialog is used.
         */
        private const val DESCRIPTION_DEFAULT_LINES = 3
        private const val DESCRIPTION_MAX_LINES = 10
    }
}
