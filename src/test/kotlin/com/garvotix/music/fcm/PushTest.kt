/*
 * Feeds data messages straight into a Robolectric-built FcmListenerService and checks the
 * resulting notifications, Prefs values and stub-server logs. The tests cover an album push that
 * is reported once and opens its album, a new token kept for registration, a token-less
 * registration that gives up, and an mp3 push played through MediaBrowserService. thisApp runs
 * before each test and points the services' static fields at this test's application. fcm is built
 * lazily on the first push, so it is created after that rewiring. Time passes through work and
 * workUntil, which run the services and queued jobs.
 */
package com.garvotix.music.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.widget.TextView
import com.garvotix.music.AppDriver
import com.garvotix.music.TestServer
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.fcm.MediaBrowserService
import com.garvotix.music.profile.serverLog
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.work
import com.garvotix.music.profile.workUntil
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Pushes as Firebase hands them to the app (FcmListenerService), and the device's registration for them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = KoinJavaComponent.get(Prefs::class.java)
    /**
     * As a getter it reads the shadow again on each access, so it always sees the notifications
     * posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** These services keep Prefs and Context in static fields, set when first loaded (maybe by an earlier test's app). */
    @Before
    fun thisApp() {
        FcmListenerService.prefs = prefs
        FcmListenerService.context = context
        MediaBrowserService.prefs = prefs
    }

    /**
     * Each call builds and creates a separate instance, unlike fcm, which is created once per
     * test.
     */
    private fun service() = Robolectric.buildService(FcmListenerService::class.java).create().get()

    private val fcm by lazy { service() }

    /**
     * The pairs become the message's data map, and onMessageReceived runs on the calling thread,
     * so its effects are visible as soon as push returns.
     */
    private fun push(vararg data: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun albumPushOpensAlbumAndIsReported() {
        // Referenced only so that the stub server is up before the push reports to it; no app is
        // started in this test.
        TestServer.server
        // Without startApp the onboarding flag is set here, before the notification's intent
        // launches the app.
        prefs.setOnboardingPassed(true)
        push("message_id" to "m-album", "type" to "openAlbum", "title" to "New album", "body" to "City Lights is out", "data" to "2")
        val notification = notifications.single()
        assertEquals("New album", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue("m-album" in serverLog("delivered"))
        // the same message again is dropped
        push("message_id" to "m-album", "type" to "openAlbum", "title" to "New album", "body" to "again", "data" to "2")

        // Starting the app from the notification's saved content intent replays what tapping the
        // notification does.
        val app = AppDriver(shadowOf(notification.contentIntent).savedIntent)
        assertTrue(app.workUntil { (app.find("title") as? TextView)?.text == "City Lights" && app.find("play_button") != null })
        assertTrue(app.workUntil { "m-album" in serverLog("opened") })
        // Exactly one delivery entry shows that the repeated message id was not reported a second
        // time.
        assertEquals(1, serverLog("delivered").count { it == "m-album" })
    }

    @Test
    fun newTokenIsKeptForRegistrationAndTopicsSubscribed() {
        val app = startApp()
        service().onNewToken("token-1")
        assertEquals("token-1", prefs.gcmToken)
        // The token is stored but not yet marked as sent to the server.
        assertFalse(prefs.isGCMTokenSended)
        // The flag is cleared first so that the wait below can only pass if the subscription sets
        // it again.
        prefs.setTopicSubscribed(false)
        TopicSubscriptionJobIntentService.subscribe(context, prefs)
        assertTrue(app.workUntil { prefs.isTopicSubscribed })
    }

    /** Firebase never answers for a token here (no Google services): the registration gives up instead of hanging. */
    @Test
    fun registrationWithoutTokenGivesUp() {
        val app = startApp()
        // Clearing both the token and the sent flag makes the first registration wait on Firebase,
        // which never answers here.
        prefs.setGCMToken(null)
        prefs.setGCMTokenSended(false)
        RegistrationJobIntentService.startRegistration(context, prefs)
        app.work(300)
        // queued behind the first on the service's one worker: it runs only once the first has given up
        prefs.setGCMToken("token-2")
        RegistrationJobIntentService.startRegistration(context, prefs)
        // Allows 60 s of app time for the first run to time out; the devices entry ends with the
        // token, so " token-2" shows the queued second run registered it.
        assertTrue(app.workUntil(60000) { serverLog("devices").any { it.toString().endsWith(" token-2") } })
    }

    @Test
    fun mp3PushPlaysThroughMediaBrowserService() {
        val app = startApp()
        val url = TestServer.server.baseUrl() + "/stream/1.mp3"
        // Gives the stream URL a 10 s duration so ShadowMediaPlayer can prepare it; without media
        // info the player cannot use that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(10000, 0))
        val players = ArrayList<MediaPlayer>()
        // Every MediaPlayer created is collected; players.single() later requires that the push
        // made exactly one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        push("message_id" to "m-mp3", "type" to "showMessage", "title" to "Listen", "body" to "A new single", "attachment" to url)
        assertEquals(url, prefs.urlTrack)
        val notification = notifications.single()
        assertEquals(listOf("play", "pause"), notification.actions.map { it.title.toString() })
        // Lets MediaBrowserService start and create its player before the actions are sent.
        app.work(300)
        val player = shadowOf(players.single())
        notification.actions[0].actionIntent.send()
        assertTrue(app.workUntil { player.state == ShadowMediaPlayer.State.STARTED })
        notification.actions[1].actionIntent.send()
        assertTrue(app.workUntil { player.state == ShadowMediaPlayer.State.PAUSED })
        // The delete intent, sent when the notification is dismissed, is expected to release the
        // player, which leaves it in END.
        notification.deleteIntent.send()
        assertTrue(app.workUntil { player.state == ShadowMediaPlayer.State.END })
    }
}
