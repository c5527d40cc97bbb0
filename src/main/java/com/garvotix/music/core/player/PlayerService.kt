/*
 * Runs playback as an Android service. It wraps the player held by PlayerController in a media
 * session and turns intent actions from the notification and media buttons into controller calls.
 * Session metadata is built on demand by metadataProvider. When a cover bitmap is not cached,
 * loadBitmap fetches it through Glide, stores a weak reference under the playable's id and asks
 * the connector to rebuild metadata, so the next pass finds the art. ACTION_START moves the
 * service to the foreground and registers the noisy-audio receiver, and onDestroy unregisters it
 * and releases the session.
 */
package com.garvotix.music.core.player

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.LocalStorageUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import java.lang.ref.WeakReference
import kotlin.math.min

class PlayerService : Service(), KoinComponent {
    private val localStorageUtils: LocalStorageUtils by inject()
    private val playerController: PlayerController by inject()
    private val notificationController: NotificationController by inject()
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Guards register and unregister so each happens at most once per pairing, since unregistering
     * a receiver that is not registered throws.
     */
    private var plugReceiverRegistered: Boolean = false
    /**
     * Keyed by the playable's getId(). Weak references let the bitmaps be reclaimed, and a cleared
     * entry reads as null, which triggers a fresh load on the next metadata request.
     */
    private val coversCache: HashMap<Int, WeakReference<Bitmap>> = HashMap()

    companion object {
        // Boolean extra: when true, play, pause, forward and back also report the matching
        // background analytics event.
        const val EXTRA_FROM_NOTIFICATION: String = "EXTRA_FROM_NOTIFICATION"

        const val ACTION_BACK: String = "ACTION_BACK"
        const val ACTION_FORWARD: String = "ACTION_FORWARD"
        const val ACTION_PAUSE: String = "ACTION_PAUSE"
        const val ACTION_PLAY: String = "ACTION_PLAY"
        const val ACTION_START: String = "ACTION_START"
        const val ACTION_CLEAR_NOTIFICATION: String = "ACTION_CLEAR_NOTIFICATION"
        const val ACTION_STOP: String = "ACTION_STOP"
        const val ACTION_UNLIKE: String = "ACTION_UNLIKE"
        const val ACTION_LIKE: String = "ACTION_LIKE"
    }

    private val metadataProvider = object : MediaSessionConnector.MediaMetadataProvider {
        override fun getMetadata(player: Player): MediaMetadataCompat {
            val builder = MediaMetadataCompat.Builder()
            // With no current item or no tag, returns empty metadata and starts no cover load.
            val playable = player.currentMediaItem?.localConfiguration?.tag ?: return builder.build()
            // Throws IllegalArgumentException when the tag is not an IPlayable.
            require(playable is IPlayable)
            if (playable is Track) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, playable.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playable.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, playable.album?.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playable.album?.name)
                    .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, playable.peoplesAsString)
            }
            // Stations show the fixed radio string as title and put the station title into album,
            // subtitle and artist.
            if (playable is Station) {
                builder
                    .putText(
                        MediaMetadataCompat.METADATA_KEY_TITLE,
                        getString(R.string.catalog_title_radio)
                    )
                    .putText(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                        getString(R.string.catalog_title_radio)
                    )
                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, playable.title)
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playable.title)
                    .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, playable.title)
            }
            // Null both on a cache miss and when the weakly held bitmap was reclaimed.
            val bitmap = coversCache[playable.getId()]?.get()
            if (bitmap == null) {
                // Metadata goes out without art for now. Every call that finds no bitmap starts
                // another load, and its callback invalidates metadata so this method runs again.
                loadBitmap(playable)
            } else {
                builder
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            }
            return builder.build()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Uses the package name as the session tag.
        mediaSession = MediaSessionCompat(this, packageName)
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(playerController.player)
        mediaSessionConnector.setMediaMetadataProvider(metadataProvider)
        mediaSessionConnector.setMediaButtonEventHandler(object :
            MediaSessionConnector.MediaButtonEventHandler {
            override fun onMediaButtonEvent(
                player: Player,
                mediaButtonEvent: Intent
            ): Boolean {
                // The extra may be missing, in which case the safe call makes the action
                // comparison false and nothing is done.
                val event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) as KeyEvent?
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    // Only next and previous are handled here, on key down. Other keys and key-up
                    // events fall through.
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_NEXT -> playerController.forward()

                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> playerController.back()
                    }
                }
                // Returning false means the event is not reported as consumed, so default session
                // handling still applies.
                return false
            }
        })
        // The session must be active for media button events to be routed to it.
        mediaSession.isActive = true
    }

    override fun onDestroy() {
        // Unregisters the noisy receiver first; the flag makes this a no-op when ACTION_START
        // never ran.
        unsubscribe()
        super.onDestroy()
        mediaSession.isActive = false
        // Detaches the player before the session is released.
        mediaSessionConnector.setPlayer(null)
        mediaSession.release()
    }

    override fun onStartCommand(rawIntent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action is ignored and still returns not sticky.
        if (rawIntent != null && rawIntent.action != null) {
            val fromNotification = rawIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)
            // Any action not listed below throws IllegalArgumentException.
            when (rawIntent.action) {
                ACTION_PLAY -> {
                    if (fromNotification) Analytics.Player.playerBgPlay()
                    playerController.play()
                    return Service.START_NOT_STICKY
                }
                ACTION_PAUSE -> {
                    if (fromNotification) Analytics.Player.playerBgPause()
                    playerController.pause()
                    return Service.START_NOT_STICKY
                }
                ACTION_FORWARD -> {
                    if (fromNotification) Analytics.Player.playerBgNext()
                    playerController.forward()
                    return Service.START_NOT_STICKY
                }
                ACTION_BACK -> {
                    if (fromNotification) Analytics.Player.playerBgPrev()
                    playerController.back()
                    return Service.START_NOT_STICKY
                }
                ACTION_START -> {
                    goForeground()
                    return Service.START_NOT_STICKY
                }
                // Accepted with no work, only returning not sticky.
                ACTION_CLEAR_NOTIFICATION -> {
                    return Service.START_NOT_STICKY
                }
                ACTION_UNLIKE -> {
                    // Only a Track can be liked or unliked; a Station or null current item is
                    // ignored. Unlike passes the id while like passes the whole track.
                    val item = playerController.orderController.currentPlayable().value
                    if (item != null && item is Track) {
                        DB.instance().unlikeTrack(item.getId())
                    }
                    return Service.START_NOT_STICKY
                }
                ACTION_LIKE -> {
                    val item = playerController.orderController.currentPlayable().value
                    if (item != null && item is Track) {
                        DB.instance().likeTrack(item)
                    }
                    return Service.START_NOT_STICKY
                }
                ACTION_STOP -> {
                    // stopForeground(false) leaves the notification shown and does not stop the
                    // service.
                    PlayTimeCounter.setTrackStopped()
                    stopForeground(false)
                    return Service.START_NOT_STICKY
                }
                // Hands the key intent to the session, which dispatches it through the connector
                // to the button handler set in onCreate.
                Intent.ACTION_MEDIA_BUTTON -> {
                    MediaButtonReceiver.handleIntent(
                        mediaSession,
                        rawIntent
                    )
                    return Service.START_NOT_STICKY
                }
                else -> throw IllegalArgumentException()
            }

        } else {
            return Service.START_NOT_STICKY
        }
    }

    private fun goForeground() {
        // Posts the player notification under the fixed id 101, then starts listening for noisy
        // audio.
        startForeground(101, notificationController.createPlayerNotification())
        subscribe()
    }

    private fun loadBitmap(playable: IPlayable) {
        // Target is square with the shorter screen side, e.g. 1080 by 2340 gives 1080 by 1080.
        val imageSize = applicationContext.resources.displayMetrics.run {
            min(widthPixels, heightPixels)
        }
        // Get bitmap
        playable.cover?.let { cover ->
            var url = cover
            // A cover without an http or https prefix is treated as a key: a locally stored file
            // is used if found, otherwise an API image URL at the target size.
            if (!cover.startsWith("http://") && !cover.startsWith("https://")) {
                // Get local cover without network request, if it possible
                val localFile = localStorageUtils.findCoverFile(cover)
                url = if (localFile != null) {
                    Uri.fromFile(localFile).toString()
                } else {
                    // If we didn't cache this cover - then load it from API
                    API.getImageUrl(cover, imageSize, imageSize, ResizeType.resize)
                }
            }
            // Can be slow, so cache it
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .into(object : CustomTarget<Bitmap>(imageSize, imageSize) {
                    // Runs once Glide has decoded the bitmap, in RGB 565 format.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Stored under the id captured at request time, so a late result still
                        // fills the right entry even if playback has moved on.
                        coversCache[playable.getId()] = WeakReference(resource)
                        // Makes the connector call getMetadata again, which now finds the cached
                        // bitmap.
                        mediaSessionConnector.invalidateMediaSessionMetadata()
                    }

                    // Nothing to release here, since the cache holds the bitmap only weakly.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                })
        }
    }

    private fun subscribe() {
        // Repeated ACTION_START commands do not register the receiver twice.
        if (plugReceiverRegistered) {
            return
        }
        plugReceiverRegistered = true
        val filter = IntentFilter().apply {
            // Sent when audio is about to route to the speaker, such as when headphones are
            // unplugged.
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }
        registerReceiver(headphonesPlugReceiver, filter)
    }

    private fun unsubscribe() {
        if (!plugReceiverRegistered) {
            return
        }
        unregisterReceiver(headphonesPlugReceiver)
        plugReceiverRegistered = false
    }

    private val headphonesPlugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Pauses on every such broadcast, whatever the current playback state.
            playerController.pause()
        }
    }
}
