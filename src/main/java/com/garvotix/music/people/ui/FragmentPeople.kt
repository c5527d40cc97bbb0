/*
 * Displays the page for one People entry: cover, name, counts, genres, an expandable HTML
 * description, short lists of tracks, albums and selections, and like, share and play/pause
 * buttons. The id comes from the arguments Bundle that newInstance fills. onViewCreated first
 * fills the adapters with whatever the shared VmFragmentPeople already holds, then observes its
 * LiveData and calls loadData. Its state value chooses between the progress, content and
 * no-internet views. Player LiveData from VmActivityMainPlayer update three cached fields, and
 * every player change ends in updateIsPlaying, which sets the play button from those fields and
 * the loaded people.
 */
package com.garvotix.music.people.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.people.adapter.PeopleAlbumsAdapter
import com.garvotix.music.people.adapter.PeopleSelectionsAdapter
import com.garvotix.music.people.vm.VmFragmentPeople

import com.google.android.exoplayer2.Player

import kotlinx.android.synthetic.main.dialog_people_info.view.description as dialogDescription
import kotlinx.android.synthetic.main.fragment_people.*

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class FragmentPeople : Fragment() {
    /**
     * The view models are shared with the activity, so their LiveData values can outlive this
     * fragment's view and are read again when a new view is created.
     */
    private val vm by sharedViewModel<VmFragmentPeople>()
    private val vmPlayer by sharedViewModel<VmActivityMainPlayer>()
    private val vmNoInternet by sharedViewModel<VmNoInternet>()
    private val bm by inject<LocalBroadcastManager>()
    private val themeUtils by inject<ThemeUtils>()
    private val navigation by inject<Navigation>()
    private val networkUtils by inject<NetworkUtils>()
    private val internetModeUtils by inject<InternetModeUtils>()
    private val prefs by inject<Prefs>()
    private val playerController by inject<PlayerController>()

    /**
     * Id of the People list the player is playing, or 0 when the current playlist is not of type
     * PEOPLE.
     */
    private var currentPlayingPeopleId: Int = 0
    /**
     * Cached player states, written only by the player observers and read by updateIsPlaying. The
     * starting PLAYING value has no effect until currentPlayingPeopleId matches the loaded id.
     */
    private var currentPlayerState = PlayerState.PLAYING
    private var currentInternalPlayerState = Player.STATE_IDLE

    /**
     * A tapped track row is passed to vm.play, so playback starts through the view model and not
     * through the player controller directly.
     */
    private val trackLargeAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            vm.play(track)
        }
    })
    /**
     * Width in pixels, set in onViewCreated. It is the side of the square cover image and the
     * width used to measure description lines.
     */
    private var screenWidth: Int = 0

    companion object {
        private const val KEY_PEOPLE_ID = "KEY_PEOPLE_ID"
        /**
         * Collapsed height of the description in lines. DESCRIPTION_MAX_LINES is both the expanded
         * height and the line count above which a dialog is used.
         */
        private const val DESCRIPTION_DEFAULT_LINES = 3
        private const val DESCRIPTION_MAX_LINES = 10
        /**
         * Lives in the companion object, so all instances share it. The last newInstance call sets
         * it, and the first matching people emission clears it, so artistOpen fires once per
         * newInstance.
         */
        private var peopleIdToAnalytics: Int = 0

        fun newInstance(peopleId: Int): FragmentPeople {
            val fragment = FragmentPeople()

            val args = Bundle().apply {
                putInt(KEY_PEOPLE_ID, peopleId)
            }

            // The id is kept in arguments so the framework can restore it when it recreates the
            // fragment, and onViewCreated reads it back from there.
            fragment.arguments = args
            peopleIdToAnalytics = peopleId

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The settings item opens settings. The back icon is tinted from the toolbar_text theme
        // attribute and pops the back stack.
        toolbar.setTitle(R.string.screen_people)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                navigation.showSettings()

                return false
            }
        })

        this.context?.let {
            val drawable = toolbar.navigationIcon
            drawable?.setColorFilter(themeUtils.getColor(it, R.attr.toolbar_text), PorterDuff.Mode.SRC_IN)

            // The width is captured only when a context is attached. Otherwise it stays 0.
            screenWidth = it.resources.displayMetrics.widthPixels
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragmentManager?.popBackStack()
            }
        })

        // Adapters start from the current LiveData values so a view recreated from the shared view
        // model shows data at once, before the observers fire.
        trackLargeAdapter.setItems(vm.tracksShort.value)
        recycler_tracks.isNestedScrollingEnabled = false
        recycler_tracks.layoutManager = LinearLayoutManager(activity)

        context?.let {
            recycler_tracks.addItemDecoration(getListDivider(it))
        }

        recycler_tracks.adapter = trackLargeAdapter
        // A section's group is hidden when it has nothing to show. The observers below recompute
        // these visibilities on every emission.
        tracks_group.visibility = if (trackLargeAdapter.itemCount > 0) View.VISIBLE else View.GONE

        val albumsAdapter = MultiAdapter(1)
        albumsAdapter.addAdapter(PeopleAlbumsAdapter())
        val albums = vm.albums.value
        albumsAdapter.setItems(albums)
        recycler_albums.layoutManager = LinearLayoutManager(activity)
        recycler_albums.adapter = albumsAdapter
        albums_group.visibility = if (!albums.isNullOrEmpty()) View.VISIBLE else View.GONE

        val selectionsAdapter = MultiAdapter(1)
        selectionsAdapter.addAdapter(PeopleSelectionsAdapter())
        val selections = vm.selectionsShort.value
        selectionsAdapter.setItems(selections)
        recycler_selections.isNestedScrollingEnabled = false
        recycler_selections.layoutManager = LinearLayoutManager(activity)
        recycler_selections.adapter = selectionsAdapter
        selections_group.visibility = if (!selections.isNullOrEmpty()) View.VISIBLE else View.GONE

        // Starts in the loading layout. The state observer replaces this once LiveData delivers a
        // value, which also happens on start when a value is already set.
        main.visibility = View.GONE
        progress.visibility = View.VISIBLE

        // A null people skips the UI update but still refreshes the play button, which then hides
        // because the id becomes 0.
        vm.people.observe(viewLifecycleOwner, Observer { people ->
            people?.let {
                ImageManager.setImage(
                    imageName = people.cover,
                    imageView = image,
                    viewWidth = screenWidth,
                    viewHeight = screenWidth,
                    resize = ResizeType.resize,
                    stub = R.drawable.artist_cover_375,
                    onlyCache = prefs.isOffline())
                title.text = people.name
                // Formats trackCount and albumsCount into one string resource.
                duration.text = getString(R.string.screen_people_count_info, people.trackCount, people.albumsCount)

                // Runs on every people emission, so the like icon and the description collapse
                // state are reset each time data reloads.
                setupLikeButton()
                setupReadMoreButton(people)

                // Analytics fires only for the id given to newInstance and only once, because the
                // shared id is then cleared to 0.
                if (people.id == peopleIdToAnalytics && peopleIdToAnalytics != 0) {
                    Analytics.Content.artistOpen(people.id, people.name)
                    peopleIdToAnalytics = 0
                }
            }

            updateIsPlaying()
        })

        vm.genres.observe(viewLifecycleOwner, Observer { list ->
            list?.let {
                genres.text = it.joinToString(", ") { genre -> genre.name }
            }
        })

        vm.tracksShort.observe(viewLifecycleOwner, Observer { tracks ->
            trackLargeAdapter.setItems(tracks)
            trackLargeAdapter.notifyDataSetChanged()
            tracks_group.visibility = if (trackLargeAdapter.itemCount > 0) View.VISIBLE else View.GONE
        })

        vm.albums.observe(viewLifecycleOwner, Observer { albums ->
            if (albums != null) {
                // Observed albums are wrapped in a single AlbumsList item, so the albums recycler
                // holds one row that renders the whole list. Selections are handled the same way
                // below.
                albumsAdapter.setItems(listOf(PeopleAlbumsAdapter.AlbumsList(albums)))
                albumsAdapter.notifyDataSetChanged()
            }
            albums_group.visibility = if (!albums.isNullOrEmpty()) View.VISIBLE else View.GONE
        })

        vm.selectionsShort.observe(viewLifecycleOwner, Observer { selections ->
            if (selections != null) {
                selectionsAdapter.setItems(listOf(PeopleSelectionsAdapter.SelectionsList(selections)))
                selectionsAdapter.notifyDataSetChanged()
            }
            selections_group.visibility = if (!selections.isNullOrEmpty()) View.VISIBLE else View.GONE
        })

        // LOADING shows only the progress, READY shows only the content, and ERROR hides both and
        // shows the no-internet view.
        vm.state.observe(viewLifecycleOwner, Observer { state ->
            if (state != null) {
                when (state) {
                    VmFragmentPeople.State.LOADING -> {
                        main.visibility = View.GONE
                        progress.visibility = View.VISIBLE

                        no_internet.hide()
                    }

                    VmFragmentPeople.State.READY -> {
                        main.visibility = View.VISIBLE
                        progress.visibility = View.GONE

                        no_internet.hide()
                    }

                    VmFragmentPeople.State.ERROR -> {
                        main.visibility = View.GONE
                        progress.visibility = View.GONE

                        no_internet.show()
                    }
                }
            }
        })

        // Only the like icon depends on this value, so any non-null emission just re-reads
        // vm.isCurrentPeopleLiked().
        vm.updateLike.observe(viewLifecycleOwner, Observer { state ->
            if (state != null) {
                setupLikeButton()
            }
        })

        arguments?.let {
            // getInt returns 0 when the key is missing, so a fragment without arguments never
            // loads. The retry button reloads the same id.
            val peopleId = it.getInt(KEY_PEOPLE_ID)
            vm.loadData(peopleId)

            no_internet.setRetryClickListener {
                vm.loadData(peopleId)
            }
        }

        btn_share.setOnClickListener {
            vm.shareClick()
        }

        header_tracks.setOnClickListener {
            // The full lists are sent on only when loaded. A header tap before that does nothing.
            // A missing people id is sent as 0.
            vm.tracksFull.value?.let {
                navigation.showPeopleTracks(vm.people.value?.id ?: 0, it)
            }
        }

        header_selections.setOnClickListener {
            vm.selectionsFull.value?.let {
                navigation.showPeopleSelections(it)
            }
        }

        // These player observers, like the vm observers above, use viewLifecycleOwner, so they
        // are removed when the view is destroyed and registered again for each new view.
        vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer { state ->
            currentPlayerState = state
            updateIsPlaying()
        })

        vmPlayer.playerController.exoPlayerState.observe(viewLifecycleOwner, Observer { exoState ->
            currentInternalPlayerState = exoState
            updateIsPlaying()
        })

        // Only a playlist of type PEOPLE sets the playing id. Any other playlist type, or null,
        // resets it to 0, so the button shows as paused.
        vmPlayer.currentPlaylistInfo.observe(viewLifecycleOwner, Observer {
            if (it?.type == ListInfo.Type.PEOPLE) {
                currentPlayingPeopleId = it.id
            } else {
                currentPlayingPeopleId = 0
            }

            updateIsPlaying()
        })

        vmPlayer.playerController.error.observe(viewLifecycleOwner, Observer { errorType ->
            updateIsPlaying()
        })

        // When the connection returns while the screen is in ERROR, the data reloads without
        // waiting for a retry tap.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            no_internet.refresh(it)

            if (it == VmNoInternet.ConnectionMode.CONNECTED && vm.state.value == VmFragmentPeople.State.ERROR) {
                no_internet.hide()

                arguments?.let {
                    val peopleId = it.getInt(KEY_PEOPLE_ID)
                    vm.loadData(peopleId)
                }
            }
        })

        main.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Passes the vertical scroll delta: positive while scrolling down, negative while
                // scrolling up.
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        })

        // Called once more so the button reflects the cached values even if no observer has fired
        // yet.
        updateIsPlaying()
    }

    private fun setupLikeButton() {
        // The click listener is set again on each call. The icon is refreshed only through
        // vm.updateLike, not here.
        configureLike(vm.isCurrentPeopleLiked())

        btn_like.setOnClickListener {
            vm.likeClick()
        }
    }

    private fun getListDivider(context: Context): RecyclerView.ItemDecoration {
        val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        // The list_divider theme attribute resolves to a drawable resource. If that drawable is
        // null, DividerItemDecoration keeps its default divider.
        ContextCompat.getDrawable(context, themeUtils.getDrawable(context, R.attr.list_divider))
            ?.let {
                itemDecorator.setDrawable(it)
            }

        return itemDecorator
    }

    private fun setupReadMoreButton(people: People) {
        context?.let { ctx ->
            if (people.description.isNullOrBlank()) {
                read_description_more.visibility = View.GONE
                description.visibility = View.GONE
            } else {
                // The description is HTML. Android N and later take a mode flag, while older
                // versions use the single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description.text = Html.fromHtml(people.description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    description.text = Html.fromHtml(people.description)
                }

                // Off-screen copy used only to count how many lines the description takes
                with(TextView(ctx)) {
                    this.text = description.text

                    // Exact screenWidth and unbounded height, so lineCount gives the full wrapped
                    // height of the text with no limit on lines.
                    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY)
                    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                    this.measure(widthMeasureSpec, heightMeasureSpec)

                    // For example, 7 lines means the button toggles between 3 and 10 lines, 12
                    // lines means it opens a dialog, and 3 or fewer lines means no button.
                    val isLargeDescription = this.lineCount > DESCRIPTION_MAX_LINES

                    if (this.lineCount > DESCRIPTION_DEFAULT_LINES) {
                        read_description_more.visibility = View.VISIBLE

                        read_description_more.setOnClickListener {
                            if (isLargeDescription) {
                                // The dialog shows the full description, and tapping the text in
                                // the dialog dismisses it.
                                val dialogView = layoutInflater.inflate(R.layout.dialog_people_info, null)
                                dialogView.dialogDescription.text = description.text

                                val dialog = AlertDialog.Builder(ContextThemeWrapper(ctx, R.style.AppTheme_Light))
                                    .setView(dialogView)
                                    .create()

                                dialogView.dialogDescription.setOnClickListener { dialog.dismiss() }
                                dialog.show()
                            } else {
                                // Toggles between 3 and 10 lines, and the button label tracks the
                                // new state.
                                if (description.maxLines != DESCRIPTION_DEFAULT_LINES) {
                                    description.maxLines = DESCRIPTION_DEFAULT_LINES
                                    read_description_more.setText(R.string.people_description_read_more)
                                } else {
                                    description.maxLines = DESCRIPTION_MAX_LINES
                                    read_description_more.setText(R.string.people_description_collapse)
                                }
                            }
                        }
                    } else {
                        read_description_more.visibility = View.GONE
                    }
                }

                // Applied after measuring, so every new people starts collapsed at 3 lines with
                // the read-more label, whatever state the previous toggle left.
                read_description_more.setText(R.string.people_description_read_more)
                description.visibility = View.VISIBLE
                description.maxLines = DESCRIPTION_DEFAULT_LINES
            }
        } ?: run {
            read_description_more.visibility = View.GONE
            description.visibility = View.GONE
        }
    }

    private fun configureLike(isLiked: Boolean) {
        if (isLiked) {
            // Only the icon changes here. The click goes to vm.likeClick in setupLikeButton.
            btn_like.setImageResource(R.drawable.ic_like_full_20dp)
        } else {
            btn_like.setImageResource(R.drawable.ic_like)
        }
    }

    private fun updateIsPlaying() {
        // The placeholder copies the activity player's visibility, and stays GONE when that view
        // is absent.
        val playerView = activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)
        player_stub.visibility = playerView?.visibility ?: View.GONE

        val id = vm.people.value?.id ?: 0
        val trackCount = vm.people.value?.trackCount ?: 0

        // True only when a loaded people has a positive id and at least one track. Otherwise the
        // play button and progress are hidden.
        val isSamePeople = id > 0 && trackCount > 0

        if (isSamePeople) {
            var state = PlayerState.PAUSED

            // Checks run in priority order. PLAYING wins, then an idle player shows paused, then
            // LOADING or buffering shows loading, and anything else stays paused. For example,
            // playerState PAUSED with the player buffering gives LOADING, while LOADING with the
            // player idle gives PAUSED.
            if (currentPlayingPeopleId != 0 && currentPlayingPeopleId == id) {
                if (currentPlayerState == PlayerState.PLAYING) {
                    state = PlayerState.PLAYING
                } else if (currentInternalPlayerState == Player.STATE_IDLE) {
                    state = PlayerState.PAUSED
                } else if (currentPlayerState == PlayerState.LOADING) {
                    state = PlayerState.LOADING
                } else if (currentInternalPlayerState == Player.STATE_BUFFERING) {
                    state = PlayerState.LOADING
                }
            }

            when (state) {
                PlayerState.PLAYING -> showPlaying()
                PlayerState.PAUSED -> showPaused()
                PlayerState.LOADING -> showLoading()
            }
        } else {
            player_preparing_progress.visibility = View.GONE
            play_button.visibility = View.GONE
        }
    }

    private fun showLoading() {
        play_button.visibility = View.VISIBLE
        play_button.setImageResource(R.drawable.ic_progress_icon_big)
        // The null listener makes taps do nothing while loading.
        play_button.setOnClickListener(null)

        player_preparing_progress.visibility = View.VISIBLE
    }

    private fun showPlaying() {
        play_button.visibility = View.VISIBLE
        play_button.setImageResource(R.drawable.ic_pause_icon_big)
        play_button.setOnClickListener {
            playerController.pause()
        }

        player_preparing_progress.visibility = View.GONE
    }

    private fun showPaused() {
        play_button.visibility = View.VISIBLE
        play_button.setImageResource(R.drawable.ic_play_icon_big)
        play_button.setOnClickListener {
            // The elvis operator binds tighter than ==, so this compares with the id or 0. When
            // another list is playing, currentPlayingPeopleId differs from this positive id, and
            // playAll starts this People's tracks instead of resuming.
            if (currentPlayingPeopleId == vm.people.value?.id ?: 0) {
                playerController.play()
            } else {
                vm.playAll()
            }
        }

        player_preparing_progress.visibility = View.GONE
    }

}
