/*
 * Renders a music player that morphs between a small bar, a large player and a large track list,
 * and turns touches into callbacks for the host to act on. The host pushes state in: updateData
 * copies the queue and current item into the view, and the setters for progress, play state, like,
 * shuffle, repeat and lyrics redraw the matching widgets. User actions come back out only through
 * the nullable lambda fields, and state changes are driven by transitionToState on the inflated
 * inner MotionLayout. A local broadcast receiver, registered while attached, tracks the current
 * track's download state. Custom touch routing hands events to the buttons, carousel or transition
 * according to the current state.
 */
package com.garvotix.music.core.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.ImageViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.SelectArtistAdapter
import com.garvotix.music.core.adapter.StationLargeMultiAdapter
import com.garvotix.music.core.adapter.TrackLargeInPlayerMultiAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.TrackLargeHolder
import com.garvotix.music.core.player.IPlayable
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Locale
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.google.android.exoplayer2.C
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import kotlinx.android.synthetic.main.view_player.view.*

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ViewPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MotionLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Action names this view broadcasts through LocalBroadcastManager when a transition starts,
     * and when one completes in the small state.
     */
    companion object {
        const val ACTION_TRANSITION_STARTED = "ACTION_TRANSITION_STARTED"
        const val ACTION_TRANSITION_COMPLETED = "ACTION_TRANSITION_COMPLETED"
    }

    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val nav: Navigation by inject()
    /**
     * Inner layout inflated from view_player in init; every state check and transition goes
     * through it, not through this outer MotionLayout.
     */
    private lateinit var motionLayout: MotionLayout
    private val prefs: Prefs by inject()
    private val networkUtils: NetworkUtils by inject()

    /**
     * Host callbacks; each stays null until set, and a null callback makes the matching tap do
     * nothing. positionClicked gets the carousel position and the inner layout's current state id.
     */
    var positionClicked: ((position: Int, state: Int) -> Unit)? = null
    var menuClicked: (() -> Unit)? = null
    var backClicked: (() -> Unit)? = null
    var shuffleClicked: (() -> Unit)? = null
    var repeatClicked: (() -> Unit)? = null
    var forwardClicked: (() -> Unit)? = null
    var likeClicked: (() -> Unit)? = null

    var downloadClicked: (() -> Unit)? = null
    var playPauseClicked: ((isSmallPlayer: Boolean) -> Unit)? = null
    var trackClicked: ((track: Track) -> Unit)? = null
    var stationClicked: ((station: Station) -> Unit)? = null
    var seekListener: ((to: Int) -> Unit)? = null
    var hideNavigationCallback: ((progress: Float) -> Unit)? = null
    /**
     * Id of the track whose lyrics were last requested by a tap, or -1 when no request is pending;
     * updateLyrics acts only while it matches the current track.
     */
    private var showLyricsClickedId = -1
    var showLyricsClicked: (() -> Unit)? = null

    /**
     * View-owned copy of the queue, refilled by updateData; the carousel adapter and the track
     * list both read it by position.
     */
    private var playlist: MutableList<IPlayable> = ArrayList()
    private var currentPlayable: IPlayable? = null
    /**
     * Set around programmatic carousel scrolls so onCurrentItemChanged does not report them back
     * as user picks.
     */
    private var carouselIsUpdatingByPlayable: Boolean = false
    private val imagesAdapter = ImagesAdapter()
    private val tracksAdapter = MultiAdapter(1)
    /**
     * Cover size measured from the item_track_large layout, passed to both track-list sub-adapters
     * so their covers load at one size.
     */
    private val coverViewSize = ImageManager.measureImageView(
        context,
        R.layout.item_track_large, R.id.cover
    )
    /**
     * Both sub-adapters turn item taps into trackClicked or stationClicked; both are registered on
     * tracksAdapter at the end of init.
     */
    private var tracksMultiAdapter: TrackLargeInPlayerMultiAdapter =
        object : TrackLargeInPlayerMultiAdapter(
            coverViewSize.first,
            coverViewSize.second
        ) {
            override fun onItemClick(track: Track) {
                trackClicked?.invoke(track)
            }
        }

    private var stationLargeMultiAdapter: StationLargeMultiAdapter =
        object : StationLargeMultiAdapter(coverViewSize.first, coverViewSize.second) {
            override fun onItemClick(station: Station) {
                stationClicked?.invoke(station)
            }
        }

    /**
     * Download state of the current track; written by the receiver and by updateData, read by
     * updateDownload and the download button.
     */
    private var downloadState = TrackLargeHolder.State.UNDEFINED
    /**
     * Moves downloadState through the download states for the current track, then redraws the
     * download button. Example: DOWNLOAD_TRACK sets OFFLINE_LOADING, PROGRESS with 40 sets the
     * ring to 40, and a later PROGRESS without a value switches to OFFLINE_READY once the local
     * file is found.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing id extra reads as 0; an id of -1 matches any track, and any other id for a
            // different track is ignored.
            val trackId = intent.getIntExtra("id", 0)
            if (trackId != currentPlayable?.id && trackId != -1) return
            when (intent.action) {
                "ACTION_DOWNLOAD_TRACK" -> {
                    downloadState = TrackLargeHolder.State.OFFLINE_LOADING
                }
                "ACTION_REMOVE_TRACK" -> {
                    downloadState = TrackLargeHolder.State.REMOVING
                }
                "ACTION_DOWNLOAD_PROGRESS" -> {
                    // A missing progress extra reads as -1, which this branch treats as the end of
                    // a download or removal rather than a step.
                    val progress = intent.getIntExtra("progress", -1)
                    if (progress != -1) {
                        downloadState = TrackLargeHolder.State.OFFLINE_LOADING
                        downloadProgressDrawable.setProgress(progress)
                    } else if (downloadState == TrackLargeHolder.State.OFFLINE_LOADING) {
                        // Leaves the state at OFFLINE_LOADING if no local file exists yet, so the
                        // button keeps its downloading icon.
                        if ((currentPlayable as? Track)?.findLocalFile() != null) {
                            downloadState = TrackLargeHolder.State.OFFLINE_READY
                            downloadProgressDrawable.setProgress(100)
                        }
                    } else if (downloadState == TrackLargeHolder.State.REMOVING) {
                        downloadState = TrackLargeHolder.State.ONLINE_ONLY
                    }
                }
            }
            // Runs even for unknown actions; with UNDEFINED state it leaves the views unchanged.
            updateDownload()
        }
    }

    /**
     * Ring drawn over the download button; the receiver sets its percentage and updateDownload
     * resets it to 0 when the track is online only.
     */
    private val downloadProgressDrawable = TrackDownloadProgressDrawable(context)

    init {
        // Inflated with attachToRoot false and then added, so the inner MotionLayout is a child of
        // this view. This must happen before any synthetic view reference below, which resolves
        // against this view's children.
        motionLayout =
            LayoutInflater.from(context).inflate(R.layout.view_player, this, false) as MotionLayout
        addView(motionLayout)

        // Header rectangle gets the theme's large-icon color; setLiked and the shuffle and repeat
        // setters reuse the same attribute.
        val color = themeUtils.getColor(context, R.attr.color_player_large_icon)
        player_large_tracklist_header_rectangle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        // Any theme other than "light" gets the dark progress drawables.
        if (prefs.theme == "light") {
            player_small_progress.progressDrawable = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.player_small_progress_light, null
            )
            player_large_seekbar.progressDrawable =
                ResourcesCompat.getDrawable(context.resources, R.drawable.player_seekbar_light, null)
        } else {
            player_small_progress.progressDrawable =
                ResourcesCompat.getDrawable(context.resources, R.drawable.player_small_progress_dark, null)
            player_large_seekbar.progressDrawable =
                ResourcesCompat.getDrawable(context.resources, R.drawable.player_seekbar_dark, null)
        }

        // Raised in z-order so these views draw and take touches above overlapping siblings.
        player_up_down.bringToFront()
        player_large_btn_tracklist.bringToFront()
        player_large_track_next.bringToFront()
        player_large_label_next.bringToFront()
        player_large_btn_tracklist.setOnClickListener {
            toTracklist()
        }
        player_small_play.setOnClickListener {
            // The small play button only responds when fully opaque, so taps while it is partly
            // faded are ignored. The small progress spinner below uses the same check.
            if (player_small_play.alpha == 1.0f) {
                playPauseClicked?.invoke(true)
            }
        }
        player_large_play.setOnClickListener {
            playPauseClicked?.invoke(false)
        }
        player_small_progressbar.setOnClickListener {
            if (player_small_play.alpha == 1.0f) {
                playPauseClicked?.invoke(true)
            }
        }
        player_large_progressbar.setOnClickListener {
            playPauseClicked?.invoke(false)
        }

        player_large_back.setOnClickListener {
            backClicked?.invoke()
        }
        player_large_forward.setOnClickListener {
            forwardClicked?.invoke()
        }
        player_large_like.setOnClickListener {
            likeClicked?.invoke()
        }

        // Taps when the track is already OFFLINE_READY do nothing; every other state, UNDEFINED
        // included, asks the host to download.
        player_large_download.setOnClickListener {
            if (downloadState != TrackLargeHolder.State.OFFLINE_READY) {
                downloadClicked?.invoke()
            }
        }
        player_large_btn_tracklist_repeat.setOnClickListener {
            repeatClicked?.invoke()
        }
        player_large_btn_tracklist_shuffle.setOnClickListener {
            shuffleClicked?.invoke()
        }

        player_large_btn_menu.setOnClickListener {
            menuClicked?.invoke()
        }

        // Consumes touches, so the seekbar cannot be dragged, while the layout is partway through
        // a transition; at rest the seekbar handles them normally.
        player_large_seekbar.setOnTouchListener { _, _ ->
            motionLayout.progress != 0f && motionLayout.progress != 1f
        }
        player_large_seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Seeks are reported only when the drag ends, so setProgress moving the bar never
            // triggers seekListener.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekListener?.invoke(seekBar.progress)
            }

        })
        // The download ring drawable is shown in its own image view over the download button.
        player_large_download_progress.setImageDrawable(downloadProgressDrawable)

        // Tapping the arrow collapses from large_base, steps back from the track list to
        // large_base, or opens the large player from small.
        player_up_down.setOnClickListener {
            when (motionLayout.currentState) {
                R.id.large_base -> collapse()
                R.id.large_tracklist -> {
                    motionLayout.transitionToState(R.id.large_base)
                    Analytics.Player.playerQueueMinimizeButton()
                }
                R.id.small -> {
                    toLarge()
                }
            }

            // Checked after the branch above; fires the minimized event unless the current state
            // reads large_tracklist.
            if (motionLayout.currentState != R.id.large_tracklist) {
                Analytics.Player.playerMinimizedButton()
            }
        }

        player_large_tracklist_recycler.layoutManager =
            LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
        player_large_tracklist_recycler.addItemDecoration(SimpleDividerItemDecoration(context))
        // Selection is set so these text views can scroll long text (marquee) when their layout
        // enables it.
        player_large_track_next.isSelected = true
        player_large_playlistname.isSelected = true


        // Watches the inner layout's transitions to report them, drive hideNavigationCallback and
        // do per-state work on completion.
        motionLayout.setTransitionListener(object : MotionLayout.TransitionListener {
            // Last completed state id; it starts at small, the layout's assumed initial state.
            var lastTransition: Int = R.id.small
            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                positive: Boolean,
                progress: Float
            ) {
            }

            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
                bm.sendBroadcast(Intent(ACTION_TRANSITION_STARTED))
            }

            // Reports how far the large player is open, for both directions between small and
            // large_base. Example: collapsing at progress 0.25 reports 1 - 0.25 = 0.75.
            // Transitions to or from the track list report nothing.
            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
                progress: Float
            ) {
                if (startId == R.id.small && endId == R.id.large_base) {
                    hideNavigationCallback?.invoke(progress)
                } else if (endId == R.id.small && startId == R.id.large_base) {
                    hideNavigationCallback?.invoke(1 - progress)
                }
            }

            // Completing in small also broadcasts ACTION_TRANSITION_COMPLETED and raises the small
            // play button; completing in large_base logs the open and raises the lyrics button.
            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                when (currentId) {
                    R.id.small -> {
                        bm.sendBroadcast(Intent(ACTION_TRANSITION_COMPLETED))
                        player_small_play.bringToFront()
                        lastTransition = R.id.small
                    }
                    R.id.large_base -> {
                        Analytics.Player.playerOpened()
                        player_large_lyrics.bringToFront()
                        lastTransition = R.id.large_base
                    }
                    R.id.large_tracklist -> {
                        // Scrolls to the current item only when arriving from another state, so
                        // repeated completions in the track list keep the user's scroll position.
                        if (lastTransition != R.id.large_tracklist) {
                            // Uses equality-based indexOf; -1 (current item not in the queue)
                            // skips the scroll.
                            val trackPosition = playlist.indexOf(currentPlayable)
                            if (trackPosition != -1) {
                                player_large_tracklist_recycler.stopScroll()
                                (player_large_tracklist_recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                                    trackPosition,
                                    0
                                )
                            }
                        }

                        lastTransition = R.id.large_tracklist
                    }
                }
            }
        })

        player_large_carousel.adapter = imagesAdapter
        // Cover carousel scales side items down to 0.866 of full size around their centers, so the
        // centered cover is largest.
        player_large_carousel.setItemTransformer(
            ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.866f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build()
        )

        player_large_carousel.addOnItemChangedListener(object :
            DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
            override fun onCurrentItemChanged(current: RecyclerView.ViewHolder?, position: Int) {
                // Reports only positions that differ from the current item's index, and only when
                // not scrolled by updateData. updateData sets currentPlayable before scrolling, so
                // a smooth scroll that settles later still matches the index and is not reported.
                if (position != playlist.indexOf(currentPlayable)) {
                    if (!carouselIsUpdatingByPlayable) {
                        positionClicked?.invoke(position, motionLayout.currentState)
                    }
                }
            }
        })
        // The lyrics spinner starts hidden; tapping it cancels the pending request by restoring
        // the button and clearing showLyricsClickedId, so a late updateLyrics is ignored.
        player_large_lyrics_progressbar.visibility = View.GONE
        player_large_lyrics_progressbar.setOnClickListener {
            player_large_lyrics.visibility = View.VISIBLE
            player_large_lyrics_progressbar.visibility = View.GONE
            player_large_lyrics.bringToFront()
            showLyricsClickedId = -1
        }
        player_large_lyrics.setOnClickListener {
            // Ignores taps while the button is not fully opaque.
            if (player_large_lyrics.alpha != 1F) {
                return@setOnClickListener
            }

            // Stations do nothing here. Loaded lyrics open the dialog at once; otherwise the
            // button is swapped for a spinner and the host is asked to load them, to be delivered
            // through updateLyrics.
            currentPlayable.also {
                if (it is Track) {
                    showLyricsClickedId = it.id_int

                    if (it.lyrics != null) {
                        showLyrics(it.lyrics)
                    } else {
                        player_large_lyrics_progressbar.visibility = View.VISIBLE
                        player_large_lyrics_progressbar.bringToFront()
                        player_large_lyrics.visibility = View.GONE
                        showLyricsClicked?.invoke()
                    }
                }
            }
        }

        // Tapping the artist text opens artist navigation with the current track's people;
        // stations do nothing.
        player_large_people.setOnClickListener {
            currentPlayable.also {
                if (it is Track) {
                    nav.showArtistFromPlayer(it.peoples)
                }
            }
        }
        // While a transition is in progress every carousel touch is consumed, so the carousel
        // cannot scroll mid-animation.
        player_large_carousel.setOnTouchListener { v, event ->
            if (motionLayout.progress > 0 && motionLayout.progress < 1f) return@setOnTouchListener true
            // The small-to-base transition is disabled while a finger is down on the carousel, so
            // a horizontal cover swipe does not drag the player; lifting the finger enables it
            // again.
            if (event.action == MotionEvent.ACTION_DOWN) {
                motionLayout.getTransition(R.id.transition_small_container_base)
                    .setEnable(false)
            }

            if (event.action == MotionEvent.ACTION_UP) {
                motionLayout.getTransition(R.id.transition_small_container_base)
                    .setEnable(true)
            }

            // Returning true in the track-list state consumes the touch before the carousel sees
            // it; in other states the carousel handles it.
            false || motionLayout.currentState == R.id.large_tracklist
        }

        // Inner layout touch routing, used only at rest (progress exactly 0 or 1); mid-transition
        // it returns false so the layout handles the event itself.
        motionLayout.setOnTouchListener { _, ev ->
            if (motionLayout.progress == 0.0f || motionLayout.progress == 1.0f) {
                // In large_base a touch on the carousel is forwarded to it and consumed, so the
                // layout's own swipe handling does not start from it.
                return@setOnTouchListener if (touchEventInsideTargetView(
                        player_large_carousel,
                        ev
                    ) && motionLayout.currentState == R.id.large_base
                ) {
                    player_large_carousel.onTouchEvent(ev)
                    true
                } else if (touchEventInsideClickableElements(ev)) {
                    true
                } else {
                    false
                }
            }
            false
        }

        // Track and station sub-adapters share one list adapter, which receives the whole playlist
        // in updateData.
        tracksAdapter.addAdapter(tracksMultiAdapter)
        tracksAdapter.addAdapter(stationLargeMultiAdapter)
        player_large_tracklist_recycler.adapter = tracksAdapter
    }

    /**
     * Inspects every event for header and small-bar taps first. Then it leaves interception to
     * MotionLayout's default during a transition or when the touch is inside
     * player_large_container; in every other case it intercepts, so child views do not receive the
     * event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val dispatch = (motionLayout.progress > 0.0f && motionLayout.progress < 1.0f)
        val playerLargeContainer = touchEventInsideTargetView(player_large_container, ev)
        checkBottomContainerClicked(ev)
        return if (dispatch || (playerLargeContainer)) {
            super.onInterceptTouchEvent(ev)
        } else {
            true
        }
    }

    /**
     * On finger up, a tap on the small bar opens the large player unless it hit the play button or
     * the arrow, and a tap on the track-list header opens the list unless it hit the list button.
     * toLarge and toTracklist do nothing in the wrong state, so both checks can run on the same
     * event.
     */
    private fun checkBottomContainerClicked(ev: MotionEvent) {
        if (ev.action == MotionEvent.ACTION_UP) {
            val inPlayerSmallContainer = touchEventInsideTargetView(player_small_container, ev)
            if (inPlayerSmallContainer) {
                val isInPlay = touchEventInsideTargetView(player_small_play, ev)
                val isInUpDown = touchEventInsideTargetView(player_up_down, ev)
                if (!isInPlay && !isInUpDown) {
                    toLarge()
                }
            }
        }

        if (ev.action == MotionEvent.ACTION_UP) {
            val isInTracklist = touchEventInsideTargetView(player_large_tracklist_header, ev)
            if (isInTracklist) {
                val isInTracklistButton =
                    touchEventInsideTargetView(player_large_btn_tracklist, ev)
                if (!isInTracklistButton) {
                    toTracklist()
                }
            }
        }
    }

    /**
     * Only down and up events are routed; moves and cancels return false. The first matching case
     * wins, and all but the arrow also require a specific state, e.g. shuffle and repeat only in
     * large_tracklist.
     */
    private fun touchEventInsideClickableElements(ev: MotionEvent): Boolean {
        if (ev.action != MotionEvent.ACTION_UP && ev.action != MotionEvent.ACTION_DOWN) return false
        return when {
            touchEventInsideTargetView(player_up_down, ev) -> {
                player_up_down.onTouchEvent(ev)
                true
            }
            touchEventInsideTargetView(player_small_play, ev) && motionLayout.currentState == R.id.small -> {
                player_small_play.onTouchEvent(ev)
                true
            }
            touchEventInsideTargetView(
                player_large_btn_tracklist,
                ev
            ) && motionLayout.currentState == R.id.large_base -> {
                player_large_btn_tracklist.onTouchEvent(ev)
                true
            }
            touchEventInsideTargetView(
                player_large_btn_tracklist_shuffle,
                ev
            ) && motionLayout.currentState == R.id.large_tracklist -> {
                player_large_btn_tracklist_shuffle.onTouchEvent(ev)
                true
            }
            touchEventInsideTargetView(
                player_large_btn_tracklist_repeat,
                ev
            ) && motionLayout.currentState == R.id.large_tracklist -> {
                player_large_btn_tracklist_repeat.onTouchEvent(ev)
                true
            }
            touchEventInsideTargetView(
                player_large_lyrics,
                ev
            ) && motionLayout.currentState == R.id.large_base -> {
                player_large_lyrics.onTouchEvent(ev)
                true
            }
            else -> false
        }

    }

    /**
     * Compares the event's coordinates with the view's bounds in its parent, so it only holds for
     * views whose parent shares the event's origin. Edges are excluded: with left 0 and right 100,
     * x = 0 and x = 100 both return false.
     */
    private fun touchEventInsideTargetView(v: View, ev: MotionEvent): Boolean {
        return ev.x > v.left && ev.x < v.right && ev.y > v.top && ev.y < v.bottom
    }

    /**
     * Starts a transition to small and returns true, or returns false when the current state is
     * already small.
     */
    fun collapse(): Boolean {
        return if (motionLayout.currentState != R.id.small) {
            motionLayout.transitionToState(R.id.small)
            true
        } else {
            false
        }
    }

    /**
     * Only opens from small; in any other state it returns false and starts nothing.
     */
    fun toLarge(): Boolean {
        return if (motionLayout.currentState == R.id.small) {
            motionLayout.transitionToState(R.id.large_base)
            true
        } else {
            false
        }
    }

    /**
     * Only opens from large_base, logging the queue open; in any other state it returns false.
     */
    fun toTracklist(): Boolean {
        return if (motionLayout.currentState == R.id.large_base) {
            motionLayout.transitionToState(R.id.large_tracklist)
            Analytics.Player.playerQueueOpenButton()
            true
        } else {
            false
        }
    }

    /**
     * Back steps from the track list to large_base, then collapses from large_base; false once the
     * state is small, so the caller can handle back itself.
     */
    fun handleBackButton(): Boolean {
        return if (motionLayout.currentState == R.id.large_tracklist) {
            motionLayout.transitionToState(R.id.large_base)
            true
        } else {
            collapse()
        }
    }

    /**
     * The download receiver only listens while attached; the registration is undone in
     * onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        val iFilter = IntentFilter().apply {
            addAction("ACTION_DOWNLOAD_TRACK")
            addAction("ACTION_DOWNLOAD_PROGRESS")
            addAction("ACTION_REMOVE_TRACK")
        }
        bm.registerReceiver(downloadReceiver, iFilter)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        bm.unregisterReceiver(downloadReceiver)
        super.onDetachedFromWindow()
    }

    /**
     * Maps downloadState to the download icon and ring visibility; callers set the state first,
     * then call this.
     */
    fun updateDownload() {
        when (downloadState) {
            // UNDEFINED leaves the download views as they are.
            TrackLargeHolder.State.UNDEFINED -> {

            }
            // The ring resets to 0 so a new download starts from empty.
            TrackLargeHolder.State.ONLINE_ONLY -> {
                player_large_download.setImageResource(R.drawable.ic_download_20dp)
                player_large_download_progress.visibility = View.GONE
                downloadProgressDrawable.setProgress(0)
            }
            TrackLargeHolder.State.OFFLINE_LOADING -> {
                player_large_download.setImageResource(R.drawable.ic_downloading_20dp)
                player_large_download_progress.visibility = View.VISIBLE
            }
            TrackLargeHolder.State.OFFLINE_READY -> {
                player_large_download_progress.visibility = View.GONE
                player_large_download.setImageResource(R.drawable.ic_downloaded_20dp)
            }
            TrackLargeHolder.State.REMOVING -> {
                player_large_download.setImageResource(R.drawable.ic_download_20dp)
                player_large_download_progress.visibility = View.GONE
            }
        }
    }

    /**
     * Refreshes from a queue and its current item. Example: with [A,B,C] and B current, passing
     * [A,B,C] with C skips the list reload, smooth-scrolls to 2 and redraws the info. Passing
     * [X,A,B,C] with B reloads the list, jumps to 2 silently and redraws the info because B's
     * index changed.
     */
    fun updateData(
        list: List<IPlayable>,
        playable: IPlayable
    ) {
        // Both positions use equality-based indexOf, taken before the playlist is replaced; -1
        // means not found.
        val oldPosition = playlist.indexOf(currentPlayable)
        val newPosition = list.indexOf(playable)

        // List and item equality, compared before the playlist is overwritten below.
        val listChanged = list != playlist
        val currentChanged = playable != currentPlayable
        // The current item is unchanged but its index moved, e.g. items inserted before it; its
        // next-track label then has to be redrawn.
        val updateInfoOnly = newPosition != oldPosition && newPosition != -1 && !currentChanged

        // Copied into the view-owned list, so later changes to the caller's list are not seen.
        playlist.clear()
        playlist.addAll(list)
        currentPlayable = playable

        // A new list redraws both adapters, and the first item's type picks track or station mode.
        if (listChanged) {
            tracksAdapter.setItems(playlist)
            tracksAdapter.notifyDataSetChanged()
            imagesAdapter.notifyDataSetChanged()

            if (playlist[0] is Track) {
                setupTrackMode()
            } else {
                setupStationMode()
            }

            // When the list changed around an unchanged item, the carousel jumps without animation
            // and without firing positionClicked.
            if (!currentChanged && newPosition != oldPosition) {
                carouselIsUpdatingByPlayable = true
                player_large_carousel.scrollToPosition(newPosition)
                carouselIsUpdatingByPlayable = false
            }
        }

        // A new current item scrolls the carousel with animation. If smoothScrollToPosition
        // throws, the exception is printed and a plain jump is used instead.
        if (currentChanged) {
            carouselIsUpdatingByPlayable = true
            try {
                player_large_carousel.smoothScrollToPosition(newPosition)
            } catch (e: Exception) {
                e.printStackTrace()
                player_large_carousel.scrollToPosition(newPosition)
            }
            carouselIsUpdatingByPlayable = false
            updateCurrentInfo(playable)

            // The download state of a new track is taken from whether a local file exists; for
            // stations the previous state is kept.
            if (playable is Track) {
                downloadState = if (playable.findLocalFile() == null) {
                    TrackLargeHolder.State.ONLINE_ONLY
                } else {
                    TrackLargeHolder.State.OFFLINE_READY
                }
            }
            updateDownload()
        }

        // Catches the case where the item is unchanged but its index moved; a changed item was
        // already redrawn above.
        if (updateInfoOnly) {
            updateCurrentInfo(playable)
        }
    }

    /**
     * Radio lists show a fixed radio title; other lists show their name for the current locale.
     */
    fun updatePlaylistInfo(listInfo: ListInfo) {
        if (listInfo.type == ListInfo.Type.RADIO) {
            player_large_playlistname.text = context.getString(R.string.catalog_title_radio)
        } else {
            player_large_playlistname.text = listInfo.names[Locale.getCurrent()]
        }
    }

    /**
     * Writes the current item's text to both small and large players. For tracks it also sets the
     * next-up label and lyrics button; for stations it clears the people and next-up texts and
     * hides lyrics.
     */
    private fun updateCurrentInfo(currentPlayable: IPlayable) {
        if (currentPlayable is Track) {
            player_large_people.text = currentPlayable.peoplesAsString
            player_small_people.text = currentPlayable.peoplesAsString
            player_large_track.text = currentPlayable.name
            player_small_track.text = currentPlayable.name
            player_large_genre.text = currentPlayable.genresAsString

            val index = playlist.indexOf(currentPlayable)
            val nextIndex = index + 1
            val nextLabel = player_large_track_next
            // The next-up label is cleared when the track is not in the queue or is the last one.
            // Example: index 2 in a queue of 3 gives nextIndex 3 and an empty label.
            if (index == -1 || nextIndex >= playlist.size) {
                nextLabel.text = null
            } else {
                // The next item is cast to Track, relying on the queue holding a single item type.
                val nextTrack = playlist[nextIndex] as Track
                nextLabel.text = nextTrack.peoplesAsString + " – " + nextTrack.name
            }

            // The lyrics button shows if lyrics are loaded, or if the track has lyrics and the app
            // is neither in offline mode nor disconnected.
            if (((currentPlayable.hasLyrics && !prefs.isOffline() && networkUtils.isConnected) || currentPlayable.lyrics != null)) {
                player_large_lyrics.visibility = View.VISIBLE
            } else {
                player_large_lyrics.visibility = View.GONE
            }

            // The spinner hides on each track change, though showLyricsClickedId stays as it was.
            player_large_lyrics_progressbar.visibility = View.GONE
        }
        if (currentPlayable is Station) {
            player_large_people.text = null
            player_small_people.text = context.getString(R.string.catalog_title_radio)
            player_large_track.text = currentPlayable.title
            player_small_track.text = currentPlayable.title
            player_large_genre.text = currentPlayable.genresAsString
            player_large_track_next.text = null

            player_large_lyrics.visibility = View.GONE
            player_large_lyrics_progressbar.visibility = View.GONE
        }
    }

    /**
     * Zero duration skips the whole update, leaving the last values shown.
     */
    fun setProgress(progress: PlayerProgress) {
        if (progress.durationSec == 0L) return

        // Integer percentage of the position in the duration; an unknown duration (ExoPlayer's
        // C.TIME_UNSET) gives 0. Example: 125 of 250 seconds gives 50.
        val percentage = if (progress.durationSec != C.TIME_UNSET) {
            (progress.progressSec * 100 / progress.durationSec).toInt()
        } else {
            0
        }

        player_small_progress.progress = percentage
        player_large_seekbar.progress = percentage
        // Formats minutes and zero-padded seconds, e.g. 125 seconds gives "2:05"; an unknown
        // length shows "--:--".
        player_large_track_position.text = "${progress.progressSec / 60}:${
        (progress.progressSec % 60).toString().padStart(2, '0')
        }"
        if (progress.durationSec == C.TIME_UNSET) {
            player_large_track_length.text = "--:--"
        } else {
            player_large_track_length.text = "${progress.durationSec / 60}:${
            (progress.durationSec % 60).toString().padStart(2, '0')
            }"
        }
    }

    /**
     * IDLE and PAUSED show the play icon, PLAYING shows pause, and LOADING swaps both buttons for
     * spinners. INVISIBLE keeps the buttons' space in the layout, and the spinners are clickable
     * for play or pause.
     */
    fun setIsPlaying(playerState: PlayerState) {
        when (playerState) {
            PlayerState.IDLE, PlayerState.PAUSED -> {
                val smallIcon = AppCompatResources.getDrawable(context, R.drawable.ic_player_small_play)
                val largeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_player_small_play)
                player_small_play.setImageDrawable(smallIcon)
                player_large_play.setImageDrawable(largeIcon)
                player_small_progressbar.visibility = View.GONE
                player_large_progressbar.visibility = View.GONE
                player_small_play.visibility = View.VISIBLE
                player_large_play.visibility = View.VISIBLE
            }
            PlayerState.PLAYING -> {
                val smallIcon = AppCompatResources.getDrawable(context, R.drawable.ic_player_small_pause)
                val largeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_player_small_pause)
                player_small_play.setImageDrawable(smallIcon)
                player_large_play.setImageDrawable(largeIcon)
                player_small_progressbar.visibility = View.GONE
                player_large_progressbar.visibility = View.GONE
                player_small_play.visibility = View.VISIBLE
                player_large_play.visibility = View.VISIBLE
            }
            PlayerState.LOADING -> {
                player_small_play.visibility = View.INVISIBLE
                player_large_play.visibility = View.INVISIBLE
                player_small_progressbar.visibility = View.VISIBLE
                player_large_progressbar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Liked uses the filled icon with its tint removed, so the drawable keeps its own colors; not
     * liked uses the empty icon tinted with the theme's large-icon color.
     */
    fun setLiked(state: Boolean) {
        if (state) {
            player_large_like.setImageResource(R.drawable.ic_like_full_20dp)
            ImageViewCompat.setImageTintList(player_large_like, null)
        } else {
            val color = themeUtils.getColor(context, R.attr.color_player_large_icon)
            player_large_like.setImageResource(R.drawable.ic_like_empty_player_20dp)
            ImageViewCompat.setImageTintList(player_large_like, ColorStateList.valueOf(color))
        }
    }

    fun setShuffleMode(playerShuffle: PlayerShuffle) {
        when (playerShuffle) {
            PlayerShuffle.OFF -> {
                val color = themeUtils.getColor(context, R.attr.color_player_large_icon)
                ImageViewCompat.setImageTintList(player_large_btn_tracklist_shuffle, ColorStateList.valueOf(color))
            }
            PlayerShuffle.ON -> {
                val color = themeUtils.getColor(context, R.attr.colorAccent)
                ImageViewCompat.setImageTintList(player_large_btn_tracklist_shuffle, ColorStateList.valueOf(color))
            }
            PlayerShuffle.MANUAL -> {
                throw NotImplementedError()
            }
        }
    }

    /**
     * NONE uses the plain repeat icon with the normal tint; ALL and ONE use their own icons tinted
     * with the accent color.
     */
    fun setRepeatMode(playerRepeat: PlayerRepeat) {
        val normalColor = themeUtils.getColor(context, R.attr.color_player_large_icon)
        val activeColor = themeUtils.getColor(context, R.attr.colorAccent)
        when (playerRepeat) {
            PlayerRepeat.NONE -> {
                player_large_btn_tracklist_repeat.setImageResource(R.drawable.ic_repeat_none_20dp)
                ImageViewCompat.setImageTintList(
                    player_large_btn_tracklist_repeat,
                    ColorStateList.valueOf(normalColor)
                )
            }
            PlayerRepeat.ALL -> {
                player_large_btn_tracklist_repeat.setImageResource(R.drawable.ic_repeat_all_20dp)
                ImageViewCompat.setImageTintList(player_large_btn_tracklist_repeat, ColorStateList.valueOf(activeColor))
            }
            PlayerRepeat.ONE -> {
                player_large_btn_tracklist_repeat.setImageResource(R.drawable.ic_repeat_one_20dp)
                ImageViewCompat.setImageTintList(player_large_btn_tracklist_repeat, ColorStateList.valueOf(activeColor))
            }
        }
    }

    /**
     * A null text hides the offline label; any other text shows it.
     */
    fun setOfflineMode(text: String?) {
        if (text == null) {
            player_large_label_offline_mode.visibility = View.GONE
        } else {
            player_large_label_offline_mode.visibility = View.VISIBLE
            player_large_label_offline_mode.text = text
        }
    }

    /**
     * Delivers lyrics requested by a tap, only if that same track is still current. In large_base
     * the dialog opens; in any other state only the button returns, so the user can tap again.
     */
    fun updateLyrics(lyrics: String?) {
        (currentPlayable as? Track)?.let {
            if (it.id_int == showLyricsClickedId) {
                if (motionLayout.currentState == R.id.large_base) {
                    showLyrics(lyrics)
                    player_large_lyrics_progressbar.visibility = View.GONE
                    player_large_lyrics.visibility = View.VISIBLE
                    player_large_lyrics.bringToFront()
                    return
                }
                player_large_lyrics_progressbar.visibility = View.GONE
                player_large_lyrics.visibility = View.VISIBLE
                player_large_lyrics.bringToFront()
            }
        }
    }

    /**
     * Empty or null lyrics hide both the button and the spinner. Otherwise the lyrics open in a
     * fully expanded bottom sheet whose container is themed by the light or dark preference.
     */
    private fun showLyrics(text: String?) {
        if (text?.isNotEmpty() == true) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.dialog_lyrics_of_song, this, false)
            val dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
            val container: ConstraintLayout = view.findViewById(R.id.lyrics_container)
            val header: LinearLayout = view.findViewById(R.id.ll_header)

            if (prefs.theme == "light") {
                header.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_dialog_light)
                container.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_dialog_light)
            } else {
                header.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_dialog_dark)
                container.background = ContextCompat.getDrawable(context, R.drawable.rounded_corners_dialog_dark)
            }

            header.bringToFront()
            view.findViewById<ImageView>(R.id.cross).apply {
                bringToFront()
                setOnClickListener { dialog.dismiss() }
            }

            // Reads the display metrics through the context as an Activity, then caps the dialog
            // at 90% of the display height, e.g. 2000 px gives 1800.
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            container.maxHeight = (metrics.heightPixels * 0.9).toInt()
            // The lyrics are parsed as HTML in legacy mode (flags 0), with line breaks added
            // before and after for spacing.
            view.findViewById<TextView>(R.id.lyrics).text = HtmlCompat.fromHtml("<br>$text<br><br>", 0)
            dialog.setContentView(view)
            // Removes the background dim so the player stays fully visible behind the sheet.
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The sheet starts expanded and skips the collapsed state, so dragging it down goes
            // straight to hidden.
            dialog.setOnShowListener {
                dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let { parent ->
                    BottomSheetBehavior.from(parent).apply {
                        skipCollapsed = true
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
            dialog.show()
        } else {
            player_large_lyrics.visibility = View.GONE
            player_large_lyrics_progressbar.visibility = View.GONE
        }
    }

    /**
     * One dialog for the whole view, so hideArtistDialog can dismiss whichever content is
     * currently showing.
     */
    private val selectArtistDialog = BottomSheetDialog(context, R.style.BottomSheetDialog)

    /**
     * Each call inflates a new artist list and replaces the dialog's content before showing it
     * expanded, with skipCollapsed and hideable set so a drag down dismisses it.
     */
    fun showSelectArtistDialog(people: List<People>) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_select_artist, this, false)
        view.findViewById<ImageView>(R.id.cross).apply {
            bringToFront()
            setOnClickListener {
                selectArtistDialog.dismiss()
            }
        }

        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = SelectArtistAdapter(people)
        }

        selectArtistDialog.setContentView(view)
        selectArtistDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        selectArtistDialog.setOnShowListener {

            val parent = selectArtistDialog
                .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!

            val behavior = BottomSheetBehavior.from(parent)
            behavior.apply {
                skipCollapsed = true
                isHideable = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        selectArtistDialog.show()


    }

    fun hideArtistDialog() {
        if (selectArtistDialog.isShowing) {
            selectArtistDialog.dismiss()
        }
    }

    /**
     * Track mode, chosen in updateData when the first queue item is a Track, shows the track-only
     * controls; lyrics visibility is left to updateCurrentInfo.
     */
    private fun setupTrackMode() {
        player_large_tracklist_label_next.text = context.getString(R.string.player_large_label_next)
        player_large_download.visibility = View.VISIBLE
        player_large_like.visibility = View.VISIBLE
        player_large_seekbar.visibility = View.VISIBLE
        player_large_track_position.visibility = View.VISIBLE
        player_large_track_length.visibility = View.VISIBLE
        player_large_genre.visibility = View.GONE
        player_large_label_next.text = context.getString(R.string.player_large_label_next)
        player_large_btn_menu.visibility = View.VISIBLE
        player_large_btn_tracklist_repeat.visibility = View.VISIBLE
        player_large_btn_tracklist_shuffle.visibility = View.VISIBLE
    }

    /**
     * Station mode hides repeat and shuffle; setupTrackMode shows them again.
     */
    private fun setupStationMode() {
        player_large_btn_tracklist_repeat.visibility = GONE
        player_large_btn_tracklist_shuffle.visibility = GONE
        player_large_tracklist_label_next.text =
            context.getString(R.string.player_large_label_station_list)
        player_large_download.visibility = View.GONE
        player_large_like.visibility = View.GONE
        player_large_seekbar.visibility = View.GONE
        player_large_track_position.visibility = View.GONE
        player_large_track_length.visibility = View.GONE
        player_large_genre.visibility = View.GONE
        player_large_label_next.text = context.getString(R.string.player_large_label_station_list)
        player_large_btn_menu.visibility = View.GONE
        player_large_lyrics.visibility = View.GONE
    }

    /**
     * Cover carousel adapter that reads the outer playlist directly, so it must be notified
     * whenever updateData replaces the list.
     */
    private inner class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

        /**
         * Measured once per adapter from item_player_track_cover and used as the load size for
         * every cover.
         */
        private val artistImageSize = ImageManager.measureImageView(
            context,
            R.layout.item_player_track_cover, R.id.image
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_player_track_cover, parent, false)
            )
        }

        /**
         * Stations use their big cover and other items their regular cover, with a stub image. In
         * offline mode covers load only from cache.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val playable = playlist[position]
            val cover = if (playable is Station) {
                playable.bigCover
            } else {
                playable.cover
            }
            ImageManager.setImage(
                cover,
                holder.imageView,
                artistImageSize.first,
                artistImageSize.second,
                resize = ResizeType.resize,
                stub = R.drawable.ic_track_cover_375,
                onlyCache = prefs.isOffline()
            )
        }

        /**
         * Follows the shared playlist, so the count changes as soon as updateData refills it.
         */
        override fun getItemCount(): Int {
            return playlist.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var imageView: ImageView = itemView.findViewById(R.id.image)
        }
    }
}
