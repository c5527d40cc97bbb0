/*
 * Robolectric tests drive the app from startApp with system broadcasts and shared services, then
 * check its views, notifications, started activities and files. Each test uses the application
 * context from RuntimeEnvironment. app.work runs the app's pending work, and app.workUntil runs it
 * until its condition holds and returns whether it did. The connectivity test changes the shadow
 * ConnectivityManager and then sends CONNECTIVITY_ACTION itself after each change. It writes the
 * like through DB and checks it through API, so the sync between them is what gets tested.
 */
package com.garvotix.music.core.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.work
import com.garvotix.music.profile.workUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs of core/util: connectivity changes, the headset notification, sharing, logging. */
@RunWith(RobolectricTestRunner::class)
class UtilJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun connectivityChangeShowsAndHidesNoInternetLabelAndReconnectSyncsLikes() {
        val app = startApp("992900000601")
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept before it is set to null, so the same connected state can be put back.
        val network = manager.activeNetworkInfo
        val track = API.getAlbumFull(1).value!!.tracks[0]
        shadowOf(manager).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(app.workUntil { (app.find("label_offline_mode_text") as? TextView)?.text == context.getString(R.string.label_no_internet) })
        // Liked while offline, so the like can only reach the collection after the reconnect.
        DB.instance().likeTrack(track)
        app.work(1000)   // its own sync runs now and gives up: no network
        shadowOf(manager).setActiveNetworkInfo(network)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Waits until the view lookup returns null, which is a stronger check than the text
        // changing.
        assertTrue(app.workUntil { app.find("label_offline_mode") == null })
        // Id 1 is expected to be the first track of album 1, the track liked above.
        assertTrue(app.workUntil { API.getMyCollection().tracks.any { it.id == 1 } })
    }

    @Test
    fun headsetPlugNotifiesAndOpensApp() {
        val app = startApp()
        // Android hands HEADSET_PLUG only to receivers registered while the app runs; Robolectric registers the manifest's too
        val manifest = context.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_HEADSET_PLUG), 0).map { it.activityInfo.name }
        // Unregistering the manifest's receivers leaves only those the running app registered, as
        // on a device.
        shadowOf(context).registeredReceivers.filter { it.broadcastReceiver.javaClass.name in manifest }.forEach { context.unregisterReceiver(it.broadcastReceiver) }
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // State 0 means unplugged, so no notification may be posted.
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        app.work(300)
        assertTrue(notifications.allNotifications.isEmpty())
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        app.work(300)
        // single() fails if the plug posted no notification or more than one.
        val notification = notifications.allNotifications.single()
        assertEquals("Headphones connected: open Sample Music", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ACTION_START_FROM_HEADSET_NOTIFICATION", shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun sharedTrackGoesToTheChooserWithItsLink() {
        val app = startApp()
        get(Sharer::class.java).share(API.getAlbumFull(1).value!!.tracks[0])
        // Runs whatever share posted to the main looper before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(app.current).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://music.example/tracks/1/", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loggerAppendsToItsFileInTheAppsOwnStorage() {
        Logger.log("Profile", "hello log")
        Logger.log("Profile", "second line")
        assertFalse(File(Environment.getExternalStorageDirectory(), "ENAZA_logs.txt").exists())
        val log = File(context.filesDir, "ENAZA_logs.txt").readText()
        // indexOf gives -1 when a line is missing. If the first line is at 20 and the second at
        // 60, then 20 is in 0 until 60 and the check passes. If the first line is missing, -1 is
        // out of range. If the second is missing, the range is empty.
        assertTrue(log.indexOf("Profile: hello log") in 0 until log.indexOf("Profile: second line"))
    }
}
