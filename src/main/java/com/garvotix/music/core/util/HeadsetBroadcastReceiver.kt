/*
 * Shows a high-priority notification when a wired headset is plugged in or a Bluetooth headset
 * connects. onReceive works out from the intent whether a headset was attached. showNotification
 * then builds the notification through createNotification, which first makes sure the channel
 * exists. It then sets the text, sound, a tap intent into ActivityMain and a large icon that
 * depends on the API level. The isPlugged flag is the only state carried between these steps, and
 * it is cleared at the end of every call.
 */
package com.garvotix.music.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.garvotix.music.R
import com.garvotix.music.core.ui.ActivityMain

import org.koin.standalone.KoinComponent

class HeadsetBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    private val CHANNEL_ID = "channel_push_headset"
    private val NOTIFICATION_ID = 102
    private var REQUEST_CODE = 0
    private var isPlugged = false

    override fun onReceive(context: Context, intent: Intent) {
        // Skips the sticky broadcast replayed at registration, which reports the current headset
        // state rather than a new plug event, so registering does not trigger a notification.
        if (isInitialStickyBroadcast()) return
        if (intent.action == Intent.ACTION_HEADSET_PLUG) {
            when (intent.getIntExtra("state", -1)) {
                // Only state 1 counts as plugged; an unplug or a missing extra (-1) leaves
                // isPlugged false, so nothing is shown.
                1 -> isPlugged = true
            }
        }
        if (intent.action == BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) {
            if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) isPlugged = true
        }

        if (isPlugged) {
            showNotification(context)
        }
        isPlugged = false
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        // A BitmapDrawable already holds a bitmap, so it is returned directly; any other drawable
        // is drawn into a new ARGB_8888 bitmap of its intrinsic size.
        return if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        }
    }

    private fun createNotification(context: Context): NotificationCompat.Builder {
        // On API 26 and above the channel must exist before posting; creating it again with the
        // same ID does not add a second channel.
        createNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setColor(ContextCompat.getColor(context, R.color.light_colorAccent))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(String.format(context.getString(R.string.headset_connected_title), context.getString(R.string.app_name)))
            .setContentText(context.getString(R.string.headset_connected_text))
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_SOUND or
                    NotificationCompat.DEFAULT_VIBRATE)

        val intent = Intent("ACTION_START_FROM_HEADSET_NOTIFICATION", Uri.EMPTY, context, ActivityMain::class.java)
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        var bmp: Bitmap? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bmp = drawableToBitmap(context.resources.getDrawable(R.drawable.auth_welcome_logo))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bmp = drawableToBitmap(context.resources.getDrawable(R.drawable.ic_notification))
        } else {
            bmp = BitmapFactory.decodeResource(context.resources, R.drawable.large_icon_api_16)
        }
        builder.setSmallIcon(R.drawable.ic_noty_playing)
        // decodeResource returns null when the resource cannot be decoded into a bitmap, so the
        // large icon is set only when one was produced.
        if (bmp != null) {
            builder.setLargeIcon(bmp)
        }
        return builder
    }

    private fun createNotificationChannel(context: Context) {
        //Build.VERSION_CODES.O = 26
        if (Build.VERSION.SDK_INT >= 26) {
            val name = context.getString(R.string.notification_channel_headset)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(context: Context) {
        // Posting with the fixed NOTIFICATION_ID replaces any earlier headset notification rather
        // than stacking a new one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, createNotification(context).build())
    }
}
