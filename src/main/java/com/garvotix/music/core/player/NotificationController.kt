/*
 * Keeps one media-style player notification in step with playback. At construction it subscribes
 * to the current playable, the player state and like/unlike local broadcasts, and each of these
 * rebuilds the notification with createPlayerNotification and posts it under NOTIFICATION_ID. One
 * lazily created builder is reused for every rebuild, so its actions are cleared and added again
 * each time while its other fields carry over. Cover art comes from a weak in-memory cache; on a
 * miss a Glide load starts, and when it finishes it triggers another rebuild that then finds the
 * bitmap.
 */
package com.garvotix.music.core.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.util.LocalStorageUtils

import java.lang.ref.WeakReference

/**
 * Needs playerController to be ready at construction, because init reads its order controller and
 * player state LiveData and registers observers on them that are never removed.
 */
class NotificationController(
    val context: Context,
    val playerController: PlayerController,
    val bm: LocalBroadcastManager,
    val localStorageUtils: LocalStorageUtils,
) {
    /**
     * Maps a playable id to its decoded cover. Weak references let the bitmaps be collected, and a
     * cleared entry reads as a miss, which starts a new load.
     */
    private val coversCache = HashMap<Int, WeakReference<Bitmap>>()

    /**
     * Built on first use, and it creates the channel first so that on Android O and later the
     * channel exists before anything is posted to it. Only settings that stay the same for every
     * track live here, and a tap opens ActivityMain with a request to show the large player.
     */
    private val notificationBuilder: NotificationCompat.Builder by lazy {
        createNotificationChannel()
        val notifyIntent = Intent("ACTION_START_FROM_PLAYER_NOTIFICATION", Uri.EMPTY, context, ActivityMain::class.java).apply {
            putExtra("EXTRA_SHOW_PLAYER_LARGE", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE only: a matching PendingIntent keeps its original extras;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ActivityMain to front instead of stacking a
        // new one.
        val pIntentClick = PendingIntent.getActivity(context, REQUEST_CODE_CLICK, notifyIntent, PendingIntent.FLAG_IMMUTABLE)
        // Swiping the notification away fires the delete intent, which starts PlayerService with
        // ACTION_CLEAR_NOTIFICATION.
        val clearIntent = Intent("ACTION_CLEAR_NOTIFICATION").apply {
            component = ComponentName(context, PlayerService::class.java)
        }
        val pIntentClear = PendingIntent.getService(
            context,
            REQUEST_CODE_CLEAR_NOTIFICATION,
            clearIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Alerting only once keeps the frequent rebuilds from sounding or vibrating again after
        // the first post.
        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setSmallIcon(R.drawable.ic_noty_playing)
            .setContentIntent(pIntentClick)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(pIntentClear)
    }

    /**
     * Any change of the current item or the player state rebuilds the notification. observeForever
     * needs no lifecycle owner, and these observers stay registered.
     */
    init {
        playerController.orderController.currentPlayable().observeForever { updateNotification() }
        playerController.playerState.observeForever { updateNotification() }
        val filter = IntentFilter().apply {
            addAction("ACTION_LIKE_TRACK")
            addAction("ACTION_UNLIKE_TRACK")
        }

        // Like state is not observed through LiveData, so the like/unlike broadcasts on the local
        // manager are the cue to redraw the like button.
        bm.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateNotification()
            }
        }, filter)
    }

    /**
     * Reposting under the same id makes the system replace the existing notification instead of
     * adding another.
     */
    private fun updateNotification() {
        val notification = createPlayerNotification()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Builds one PendingIntent per button, each an explicit intent to PlayerService marked as
     * coming from the notification. FLAG_CANCEL_CURRENT replaces any earlier intent with the same
     * action and request code. Like and unlike share a request code, but their actions differ, so
     * they stay separate. The method returns the notification without posting it.
     */
    fun createPlayerNotification(): Notification {
        val likeTrackIntent = Intent("ACTION_LIKE").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val likeTrack = PendingIntent.getService(
            context,
            REQUEST_CODE_LIKE,
            likeTrackIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val unlikeTrackIntent = Intent("ACTION_UNLIKE").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val unlikeTrack = PendingIntent.getService(
            context,
            REQUEST_CODE_LIKE,
            unlikeTrackIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val backIntent = Intent("ACTION_BACK").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val back = PendingIntent.getService(
            context,
            REQUEST_CODE_BACK,
            backIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val playIntent = Intent("ACTION_PLAY").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val play = PendingIntent.getService(
            context,
            REQUEST_CODE_PLAY,
            playIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val pauseIntent = Intent("ACTION_PAUSE").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val pause = PendingIntent.getService(
            context,
            REQUEST_CODE_PAUSE,
            pauseIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val forwardIntent = Intent("ACTION_FORWARD").apply {
            component = ComponentName(context, PlayerService::class.java)
            putExtra("EXTRA_FROM_NOTIFICATION", true)
        }
        val forward = PendingIntent.getService(
            context,
            REQUEST_CODE_FORWARD,
            forwardIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // With no current playable the builder is built unchanged, so the previous title, text,
        // icon and actions remain.
        val playable = playerController.orderController.currentPlayable().value
        if (playable != null) {
            // The builder keeps its earlier actions, so they are cleared before being added again.
            // Without this, each rebuild would append more buttons.
            notificationBuilder.mActions.clear()
            val isTrack = playable is Track
            // Only tracks get a like button, and its presence moves every later button up by one
            // index.
            if (isTrack) {
                if (playable.isLiked) {
                    notificationBuilder.addAction(R.drawable.ic_like_full_20dp, "Unlike", unlikeTrack)
                } else if (!playable.isLiked) {
                    notificationBuilder.addAction(
                        R.drawable.ic_like_empty_notification_20dp,
                        "Like",
                        likeTrack
                    )
                }
            }
            notificationBuilder.addAction(R.drawable.ic_player_large_back, "Previous", back)

            // Assumes the player state already holds a value. LOADING gets the same Pause button
            // as PLAYING, and IDLE gets the same Play button as PAUSED.
            when (playerController.playerState.value!!) {
                PlayerState.IDLE -> {
                    notificationBuilder.addAction(R.drawable.ic_player_small_play, "Play", play)
                }
                PlayerState.LOADING -> {
                    notificationBuilder.addAction(R.drawable.ic_player_small_pause, "Pause", pause)
                }
                PlayerState.PLAYING -> {
                    notificationBuilder.addAction(R.drawable.ic_player_small_pause, "Pause", pause)
                }
                PlayerState.PAUSED -> {
                    notificationBuilder.addAction(R.drawable.ic_player_small_play, "Play", play)
                }
            }
            notificationBuilder.addAction(R.drawable.ic_player_large_forward, "Next", forward)
            // The compact view shows only the play/pause button, and its index depends on the like
            // button. For a track the actions are like 0, previous 1, play/pause 2 and next 3, so
            // the index is 2. Otherwise they are previous 0, play/pause 1 and next 2, so the index
            // is 1.
            notificationBuilder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(if (isTrack) 2 else 1)
            )
            notificationBuilder.setContentTitle(playable.getNotificationTitle(context))
                .setContentText(playable.getNotificationText(context))
            // On a cache hit the cover is set now. On a miss the large icon from an earlier
            // playable stays on the builder until the load finishes and triggers another rebuild.
            // Each rebuild that misses starts its own load.
            val b = coversCache[playable.id]?.get()
            if (b != null) {
                notificationBuilder.setLargeIcon(b)
            } else if (playable.cover != null) {
                loadCover(playable.id, playable.cover!!)
            }
        }
        return notificationBuilder.build()
    }

    /**
     * Channels exist only from Android O onward, and low importance shows the notification without
     * sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.notification_channel_player)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Loads the cover at the system large-icon size and caches it under id once it is decoded.
     */
    private fun loadCover(id: Int, url: String) {
        val resources: Resources = context.resources
        val iconSize =
            resources.getDimension(android.R.dimen.notification_large_icon_height).toInt()
        val iconWidth = resources.getDimension(android.R.dimen.notification_large_icon_width)
            .toInt()
        // Absolute web URLs are loaded as they are. Any other value is treated as a cover key: a
        // local file found for it is loaded by file URI, and otherwise the image API builds a URL
        // that asks for the image resized to the icon size.
        val url = if (url.startsWith("http://") || url.startsWith("https://")) {
            // download to Glide cache
            url
        } else {
            // try to find cover or network url
            val f = localStorageUtils.findCoverFile(url)
            if (f == null) {
                API.getImageUrl(
                    url,
                    iconWidth,
                    iconSize,
                    ResizeType.resize
                )
            } else {
                Uri.fromFile(f).toString()
            }
        }
        // The target is sized to the icon dimensions, so Glide decodes the bitmap near that size
        // rather than at full resolution.
        Glide.with(context)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>(
                iconWidth,
                iconSize
            ) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Stored before the rebuild, so the rebuild's cache lookup finds this bitmap
                    // and does not start another load.
                    coversCache[id] = WeakReference(resource)
                    updateNotification()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // cached covers are only weakly referenced, nothing to release
                }
            })
    }

    /**
     * Separate request codes keep each button's PendingIntent distinct from the others sent to the
     * same service.
     */
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "channel_player_controls"
        const val NOTIFICATION_ID = 101
        private const val REQUEST_CODE_PLAY = 0
        private const val REQUEST_CODE_PAUSE = 1
        private const val REQUEST_CODE_BACK = 2
        private const val REQUEST_CODE_FORWARD = 3
        private const val REQUEST_CODE_LIKE = 4
        private const val REQUEST_CODE_CLICK = 5
        private const val REQUEST_CODE_CLEAR_NOTIFICATION = 6
    }
}
