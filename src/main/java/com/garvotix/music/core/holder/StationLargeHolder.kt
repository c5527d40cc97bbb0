/*
 * Shows a station as a large list item with its cover, its title, a now-playing indicator and an
 * opacity that reflects whether it can play now; tapping it passes the station to the callback's
 * playStation. While the item view is attached to a window, the holder observes the current
 * playable and the player state and listens for connectivity and online/offline broadcasts,
 * removing all four on detach. A change of playable or connectivity rebinds the whole item, a
 * player state change only refreshes the indicator, and an offline mode change only refreshes the
 * opacity.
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

class StationLargeHolder(
        parent: ViewGroup,
        callback: BaseStationHolder.Callback?,
        private val coverWidth: Int,
        private val covetHeight: Int
) : BaseStationHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_station_large, parent, false), callback), KoinComponent {

    private var parentPlaylist: Playlist? = null
    private val prefs by inject<Prefs>()
    private val bm by inject<LocalBroadcastManager>()
    private val downloader by inject<Downloader>()
    private val navigation by inject<Navigation>()
    private val playerController by inject<PlayerController>()

    protected val cover = itemView.findViewById<ImageView>(R.id.cover)
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val isPlayingIcon: ImageView
    private val isPlayingGroup: Group

    private val downloadProgressDrawable: TrackDownloadProgressDrawable


    /**
     * observeForever and registered receivers have no lifecycle of their own, so attachment to the
     * window decides when they start and stop; a detached view stops reacting to player and
     * broadcast events.
     */
    private val onAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
            subscribe()
        }

        override fun onViewDetachedFromWindow(v: View?) {
            unsubscribe()
        }
    }

    private val playableObserver = Observer<IPlayable?> { playable -> updateData() }

    private val playerStateObserver = Observer<PlayerState> { playerState -> updateIsPlaying() }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateData()
        }
    }

    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCanPlay()
        }
    }

    /**
     * Runs after the listener, observer and receiver properties above are initialized, so the
     * attach listener added here is never null.
     */
    init {
        downloadProgressDrawable = TrackDownloadProgressDrawable(parent.context)
        isPlayingIcon = itemView.findViewById(R.id.is_playing_icon)
        isPlayingGroup = itemView.findViewById(R.id.is_playing_group)

        itemView.addOnAttachStateChangeListener(onAttachStateChangeListener)

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Does nothing when no station is bound or no callback was given.
                station?.let { callback?.playStation(it) };
            }

        })
        // On Lollipop and newer the icon is the animated drawable that updateIsPlaying starts and
        // stops; older versions get a separate drawable that updateIsPlaying does not touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPlayingIcon.setImageDrawable(AppCompatResources.getDrawable(parent.context, R.drawable.ic_now_playing))
        } else {
            isPlayingIcon.setImageDrawable(AppCompatResources.getDrawable(parent.context, R.drawable.ic_now_playing_1))
        }
    }


    override fun updateLike(isLiked: Boolean) {
        
    }

    override fun updateDownload() {
        
    }

    fun subscribe() {
        // Without a bound station nothing is registered, so a holder attached before binding gets
        // no updates until it is attached again.
        if (station == null) return

        // LiveData delivers its current value to a new observer when one is set, so subscribing
        // also triggers an immediate updateData and updateIsPlaying.
        playerController.orderController.currentPlayable().observeForever(playableObserver)
        playerController.playerState.observeForever(playerStateObserver)

        bm.registerReceiver(connectivityReceiver, IntentFilter().apply {
            addAction("ACTION_CONNECTED")
            addAction("ACTION_DISCONNECTED")
        })

        bm.registerReceiver(offlineModeReceiver, IntentFilter().apply {
            addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        })
    }

    fun unsubscribe() {
        playerController.orderController.currentPlayable().removeObserver(playableObserver)
        bm.unregisterReceiver(connectivityReceiver)
        playerController.playerState.removeObserver(playerStateObserver)
        bm.unregisterReceiver(offlineModeReceiver)
    }

    override fun updateData() {
        station?.let { station ->
            ImageManager.setImage(
                    station.cover,
                cover,
                coverWidth,
                covetHeight,
                ResizeType.resize,
                R.drawable.track_cover_60,
                false, false, prefs.isOffline)

            title.text = station.title

            updateCanPlay()
            updateIsPlaying()
        }
    }

    /**
     * Example: when the current playable's id equals this station's id and the player state is
     * PLAYING, the group shows and the animation starts; the same station paused, or another
     * station playing, hides the group and stops the animation.
     */
    fun updateIsPlaying() {
        station?.let { station ->
            val currentPlayable = playerController.orderController.currentPlayable().value
            val stationIsPlaying = currentPlayable != null && station.id == currentPlayable.id
            val isPlaying = playerController.playerState.value === PlayerState.PLAYING && stationIsPlaying
            if (isPlaying) {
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
    }

    override fun updateCanPlay() {
        station?.let {
            if (it.canPlayNow()) {
                // A station that cannot play now is drawn at 35% opacity; with no station bound
                // the alpha is left as it was.
                itemView.alpha = 1f
            } else {
                itemView.alpha = 0.35f
            }
        }
    }


    fun setParentPlaylist(playlist: Playlist?) {
        parentPlaylist = playlist
    }
}
