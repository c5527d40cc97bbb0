/*
 * Binds one track to a large list item that shows the cover, artist, title, duration, a
 * now-playing indicator, a download button with a progress ring and a menu button. Event
 * subscriptions follow the item's window attachment. On attach it registers local broadcast
 * receivers for download, connectivity and offline-mode events, and forever-observers on the
 * current playable and the player state. On detach it removes them all. Download broadcasts move
 * the holder through the State values, and updateDownload redraws the icons from the current
 * state. updateData rebuilds the text and cover and re-derives the state from the local file and
 * the download database.
 */
package com.garvotix.music.core.holder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.player.IPlayable
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.TrackDownloadProgressDrawable
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Base holder for showing a track as a large item
 */

abstract class TrackLargeHolder(parent: ViewGroup, callback: Callback?,
                                private val coverWidth: Int,
                                private val covetHeight : Int) : BaseTrackHolder(LayoutInflater
        .from(parent.context).inflate(R.layout.item_track_large, parent, false), callback), KoinComponent {

    /**
     * Protected so subclasses can adjust the layout, as TrackLargeInListHolder does with the left
     * margin.
     */
    protected val cover: ImageView = itemView.findViewById(R.id.cover)
    private val artist: TextView = itemView.findViewById(R.id.artist)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val duration: TextView = itemView.findViewById(R.id.duration)
    private val isPlayingIcon: ImageView = itemView.findViewById(R.id.is_playing_icon)
    private val isPlayingGroup: Group = itemView.findViewById(R.id.is_playing_group)
    protected val downloadButton: ImageView = itemView.findViewById(R.id.download)
    protected val downloadProgressImage: ImageView = itemView.findViewById(R.id.download_progress)
    protected val menuButton: ImageView = itemView.findViewById(R.id.menu)
    /**
     * One drawable per holder, installed in init, so its progress carries over between broadcasts
     * until a state resets it.
     */
    private val downloadProgressDrawable = TrackDownloadProgressDrawable(parent.context)
    private val prefs: Prefs by inject()
    private val bm: LocalBroadcastManager by inject()
    private val downloader: Downloader by inject()
    /**
     * Chooses which icons updateDownload shows. It is UNDEFINED until updateData or a broadcast
     * sets it, and updateDownload has no branch for UNDEFINED, so the views are left unchanged in
     * that state.
     */
    private var downloadState = State.UNDEFINED
    private val navigation: Navigation by inject()
    private val playerController: PlayerController by inject()
    /**
     * Passed to the track menu and stays null unless setParentPlaylist is called.
     */
    private var parentPlaylist: Playlist? = null

    /**
     * Because the player observers use observeForever, they are only removed here on detach, so an
     * off-screen item stops reacting to events.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(p0: View?) {
            subscribe()
        }

        override fun onViewDetachedFromWindow(p0: View?) {
            unsubscribe()
        }
    }

    /**
     * Any change of the current playable re-runs the full updateData, which also refreshes the
     * playing indicator.
     */
    private val playableObserver = Observer<IPlayable?> {
        updateData()
    }

    private val playerStateObserver = Observer<PlayerState> {
        updateIsPlaying()
    }

    /**
     * Only broadcasts whose "id" extra equals this track's id, or equals -1 for all holders, are
     * handled. A missing id extra reads as 0.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getIntExtra("id", 0)
            if (id == track.id || id == -1) {
                when (intent.action) {
                    "ACTION_REMOVE_TRACK" -> {
                        downloadState = State.REMOVING
                    }
                    "ACTION_DOWNLOAD_TRACK" -> {
                        downloadState = State.OFFLINE_LOADING
                    }
                    "ACTION_DOWNLOAD_PROGRESS" -> {
                        // A progress of -1, meaning no progress extra, marks the end of the
                        // current download or removal.
                        val progress = intent.getIntExtra("progress", -1)
                        if (progress != -1) {
                            downloadState = State.OFFLINE_LOADING
                            downloadProgressDrawable.setProgress(progress)
                        } else {
                            // For example, progress 42 gives OFFLINE_LOADING with 42 drawn. A
                            // later broadcast without progress gives OFFLINE_READY at 100, but
                            // only if the local file exists. Otherwise the state stays
                            // OFFLINE_LOADING.
                            if (downloadState == State.OFFLINE_LOADING) {
                                //finish offline loading
                                if (track.findLocalFile() != null) {
                                    downloadState = State.OFFLINE_READY
                                    downloadProgressDrawable.setProgress(100)
                                }
                            } else if (downloadState == State.REMOVING) {
                                // A broadcast without progress that arrives while removing means
                                // the removal has finished.
                                downloadState = State.ONLINE_ONLY
                            }
                        }
                    }
                }
                updateDownload()
            }
        }
    }

    /**
     * On ACTION_CONNECTED or ACTION_DISCONNECTED, the whole item is refreshed.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateData()
        }
    }

    /**
     * The online/offline preference change only touches playability, so only the alpha is
     * recomputed.
     */
    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCanPlay()
        }
    }

    enum class State {
        UNDEFINED, ONLINE_ONLY, OFFLINE_LOADING, OFFLINE_READY, REMOVING
    }

    init {
        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)
        // A tap hands the bound track to the callback. With a null callback the tap does nothing.
        itemView.setOnClickListener {
            callback?.playTrack(track)
        }
        downloadButton.setOnClickListener {
            // removeOrDownload runs unless the track is both downloaded and in OFFLINE_READY, so
            // tapping a ready track does nothing here.
            if (!downloader.isDownloaded(track) || downloadState != State.OFFLINE_READY) {
                downloader.removeOrDownload(track)
            }
        }

        menuButton.setOnClickListener {
            navigation.showTrackMenu(track, parentPlaylist)
        }

        downloadProgressImage.setImageDrawable(downloadProgressDrawable)

        // API 21 and above get the animated icon. updateIsPlaying casts to AnimationDrawable only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPlayingIcon.setImageDrawable(AppCompatResources.getDrawable(parent.context, R.drawable.ic_now_playing))
        } else {
            isPlayingIcon.setImageDrawable(AppCompatResources.getDrawable(parent.context, R.drawable.ic_now_playing_1))
        }


    }

    /**
     * subscribe to events:
     * 1: playing track
     * 2: download track state
     */
    fun subscribe() {
        // Returns without registering anything while no track is bound.
        if (track == null) return
        val filter = IntentFilter()
        filter.addAction("ACTION_DOWNLOAD_TRACK")
        filter.addAction("ACTION_DOWNLOAD_PROGRESS")
        filter.addAction("ACTION_REMOVE_TRACK")
        bm.registerReceiver(downloadReceiver, filter)
        // LiveData.observeForever delivers the current value right away if one is set, so the item
        // refreshes as soon as it is subscribed.
        playerController.orderController.currentPlayable().observeForever(playableObserver)
        playerController.playerState.observeForever(playerStateObserver)
        val filterConnectivity = IntentFilter()
        filterConnectivity.addAction("ACTION_CONNECTED")
        filterConnectivity.addAction("ACTION_DISCONNECTED")
        bm.registerReceiver(connectivityReceiver, filterConnectivity)
        val offlineFilter = IntentFilter()
        offlineFilter.addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        bm.registerReceiver(offlineModeReceiver, offlineFilter)
    }

    fun unsubscribe() {
        bm.unregisterReceiver(downloadReceiver)
        playerController.orderController.currentPlayable().removeObserver(playableObserver)
        bm.unregisterReceiver(connectivityReceiver)
        playerController.playerState.removeObserver(playerStateObserver)
        bm.unregisterReceiver(offlineModeReceiver)
    }

    /**
     * The state is chosen by priority: a local file gives OFFLINE_READY, then a pending download
     * record gives OFFLINE_LOADING, otherwise ONLINE_ONLY. Only the state is set here; the icons
     * change when updateDownload runs.
     */
    override fun updateData() {
        if (track == null) return
        // The cover is requested at coverWidth by covetHeight, with track_cover_60 as the
        // placeholder and the offline preference passed through.
        ImageManager.setImage(track.cover, cover, coverWidth, covetHeight, ResizeType.resize, R.drawable.track_cover_60, false, false, prefs.isOffline())
        artist.text = track.peoplesAsString
        title.text = track.name
        duration.text = track.durationString
        updateCanPlay()
        updateIsPlaying()
        if (track.findLocalFile() != null) {
            downloadState = State.OFFLINE_READY
        } else {
            val db = DB.instance()
            if (db.hasDownload(1, track.id)) {
                downloadState = State.OFFLINE_LOADING
            } else {
                downloadState = State.ONLINE_ONLY
            }
        }
    }

    fun updateIsPlaying() {
        if (track == null) return
        // True only when a playable is current and its id equals this track's id.
        fun isPlayingTrack(): Boolean {
            val playable = playerController.orderController.currentPlayable().value
            if (playable != null) {
                return track.id == playable.id
            }
            return false
        }
        // Example: when the player is paused on this track, the state is neither PLAYING nor
        // LOADING, so the indicator is hidden and the animation stopped.
        if ((playerController.playerState.value == PlayerState.PLAYING
                        || playerController.playerState.value == PlayerState.LOADING)
                && isPlayingTrack()) {
            isPlayingGroup.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (isPlayingIcon.drawable as AnimationDrawable).start()
            }
        } else {
            isPlayingGroup.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (isPlayingIcon.drawable as AnimationDrawable).stop()
            }
        }
    }

    /**
     * Tracks that cannot play now are dimmed to 35% opacity.
     */
    override fun updateCanPlay() {
        if (track.canPlayNow()) {
            itemView.alpha = 1f
        } else {
            itemView.alpha = 0.35f
        }
    }

    override fun updateDownload() {
        when (downloadState) {
            // Progress is reset to 0 so a reused holder does not show a stale ring later.
            State.ONLINE_ONLY -> {
                downloadButton.setImageResource(R.drawable.ic_download_20dp)
                downloadProgressImage.visibility = View.GONE
                downloadProgressDrawable.setProgress(0)
            }
            // Keeps the last progress value; only the progress broadcasts advance it.
            State.OFFLINE_LOADING -> {
                downloadButton.setImageResource(R.drawable.ic_downloading_20dp)
                downloadProgressImage.visibility = View.VISIBLE
            }
            State.OFFLINE_READY -> {
                downloadProgressImage.visibility = View.GONE
                downloadButton.setImageResource(R.drawable.ic_downloaded_20dp)
            }
            // Shows the plain download icon but leaves the drawable's progress untouched.
            State.REMOVING -> {
                downloadButton.setImageResource(R.drawable.ic_download_20dp)
                downloadProgressImage.visibility = View.GONE
            }
        }
    }

    fun setParentPlaylist(playlist: Playlist?) {
        parentPlaylist = playlist
    }

    /**
     * Nothing in this class shows the buttons again once hidden.
     */
    fun hideControls() {
        downloadButton.visibility = View.GONE
        menuButton.visibility = View.GONE
    }

    override fun updateLike(isLiked: Boolean) {}
}
