/*
 * Checks playback in the running app: each test starts it through startApp, then plays a list
 * through Navigation or PlayerHelper taken from Koin. Results are read from the Koin
 * PlayerController and its order controller, from the mini and large player views, from the
 * notification it posts, and from DB and Prefs. Every wait is a workUntil with an explicit limit
 * and a condition, so a step ends as soon as the player reaches the expected state.
 */
package com.garvotix.music.core.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.garvotix.music.AppDriver
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.profile.serverLog
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.workUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Playback from the app's start: the album and radio jobs, the order buttons, the rights check. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var app: AppDriver
    /**
     * Taken from Koin on each read, so every helper here sees the same controller that the app
     * uses.
     */
    private val controller get() = KoinJavaComponent.get(PlayerController::class.java)
    /**
     * Only PLAYING counts; PAUSED, or a state that was never set, reads false.
     */
    private val playing get() = controller.playerState.value == PlayerState.PLAYING
    private val current get() = controller.orderController.currentPlayable().value
    /**
     * Searches the activity now on top. An id that is missing there throws at the non-null return
     * instead of giving null.
     */
    private fun view(id: Int): View = app.current.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /** Taps [id] and runs the app until [done] holds, [ms] at most; returns [done]'s last answer. */
    private fun tap(id: Int, ms: Long = 3000, done: () -> Boolean = { false }): Boolean { view(id).performClick(); return app.workUntil(ms, done) }
    /**
     * Reads Robolectric's record of the notification posted under NOTIFICATION_ID; null when none
     * has been posted.
     */
    private fun notification(): Notification? = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager::class.java)).getNotification(NotificationController.NOTIFICATION_ID)

    /** Starts the app as [phone] and plays album 1 (Under the Sun, Morning Coffee, Sunset Drive) as its holders do. */
    private fun playAlbum(phone: String, paid: Boolean = true) {
        app = startApp(phone, paid)
        // Starts album 1 by its id, the way the app's own pages do.
        KoinJavaComponent.get(Navigation::class.java).playAlbum(1)
        // Either outcome ends the wait, and nothing is asserted here, so each test checks for
        // itself whether playback started or failed.
        app.workUntil(15000) { playing || controller.error.value != null }
    }

    @Test
    fun paidUserPlaysAlbumInMiniPlayerAndNotification() {
        playAlbum("992900011001")
        assertTrue(playing)
        assertEquals(View.VISIBLE, view(R.id.player_view).visibility)
        assertEquals("Under the Sun", text(R.id.player_small_track))
        assertEquals("Sunny Lane", text(R.id.player_small_people))
        val start = controller.progress.value!!.progressSec
        app.workUntil(4000) { false }
        // After a 4 s wait, requiring at least 2 s of progress leaves room for the player's clock
        // to lag behind the looper's.
        assertTrue(controller.progress.value!!.progressSec >= start + 2)
        assertTrue((view(R.id.player_small_progress) as ProgressBar).progress > 0)
        val n = notification()!!
        assertEquals("Under the Sun", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The order is fixed: index 2 is the play/pause action that the pause test reads.
        assertEquals(listOf("Like", "Previous", "Pause", "Next"), n.actions.map { it.title.toString() })
    }

    @Test
    fun lyricsSheetShowsEachLineOnItsOwn() {
        playAlbum("992900011009")
        // The up/down button opens the large player; the wait ends when the MotionLayout inside
        // player_view reaches its large_base state.
        assertTrue(tap(R.id.player_up_down) { ((view(R.id.player_view) as ViewGroup).getChildAt(0) as MotionLayout).currentState == R.id.large_base })
        assertTrue(tap(R.id.player_large_lyrics) { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The two lyric lines must come out on separate lines; trim drops only surrounding
        // whitespace.
        assertEquals("Under the sun we run\nUnder the sun we're one",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lyrics).text.toString().trim())
    }

    @Test
    fun nextPreviousShuffleRepeatFollowTheOrder() {
        playAlbum("992900011002")
        assertTrue(tap(R.id.player_large_forward) { current?.id == 2 })
        assertEquals("Morning Coffee", text(R.id.player_small_track))
        assertTrue(tap(R.id.player_large_back) { current?.id == 1 })
        // There is no change to wait for, so a fixed second passes before the id is checked again.
        tap(R.id.player_large_back, 1000)   // at the first track: it restarts
        assertEquals(1, current!!.id)
        // shuffle: the current track stays first, the rest follow the shuffled order (a track lasts 10 s: the steps wait no longer than they must)
        tap(R.id.player_large_btn_tracklist_shuffle, 1000)
        assertEquals(PlayerShuffle.ON, controller.orderController.currentShuffleMode().value)
        val order = controller.orderController.currentList().value!!.map { it.id }
        assertEquals(1, order[0])
        assertEquals(setOf(1, 2, 3), order.toSet())
        // Forward follows the shuffled order, not the album's order.
        assertTrue(tap(R.id.player_large_forward) { current?.id == order[1] })
        // repeat NONE -> ONE -> ALL: with ALL, next from the last track wraps to the first of the order
        assertTrue(tap(R.id.player_large_btn_tracklist_repeat) { controller.orderController.currentRepeatMode().value == PlayerRepeat.ONE })
        assertTrue(tap(R.id.player_large_btn_tracklist_repeat) { controller.orderController.currentRepeatMode().value == PlayerRepeat.ALL })
        assertTrue(tap(R.id.player_large_forward) { current?.id == order[2] })
        // With repeat ALL, forward from the last entry of the order goes back to its first.
        assertTrue(tap(R.id.player_large_forward) { current?.id == order[0] })
        // The mini player's title has to catch up with the order controller after the wrap.
        assertTrue(app.workUntil(2000) { (current as Track).name == text(R.id.player_small_track) })
    }

    @Test
    fun pauseStopsPlaybackAndPosition() {
        playAlbum("992900011003")
        tap(R.id.player_small_play)
        assertTrue(app.workUntil(3000) { controller.playerState.value == PlayerState.PAUSED })
        // Position is read straight from the player; it must not move during the three seconds
        // that follow.
        val at = controller.player.currentPosition
        app.workUntil(3000) { false }
        assertEquals(at, controller.player.currentPosition)
        // The middle notification action switches to Play while paused.
        assertEquals("Play", notification()!!.actions[2].title.toString())
        tap(R.id.player_small_play)
        assertTrue(app.workUntil(5000) { playing })
    }

    /** A headset's or remote's button: MediaButtonReceiver -> PlayerService -> its media session (SystemWork.kt). */
    @Test
    fun mediaButtonsPauseAndGoToNext() {
        playAlbum("992900011009")
        // Sends only a key-down event, with no matching key-up.
        fun press(key: Int) = RuntimeEnvironment.getApplication()
            .sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // Pause acts on the session, so playback stops without any view being touched.
        assertTrue(app.workUntil(3000) { !playing })
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(app.workUntil(3000) { current?.id == 2 })
    }

    @Test
    fun radioPlaysForAnyUser() {
        app = startApp("992900011007", paid = false)
        val catalog = view(R.id.recycler_view) as RecyclerView
        // Scrolls 300 px at a time, up to 30 times, and stops scrolling once the station's row is
        // found.
        repeat(30) { if (app.find("@Поп радио") == null) { catalog.scrollBy(0, 300); app.pass(200) } }
        val station = app.find("@Поп радио")!!
        assertTrue(app.tap(station))
        assertTrue(app.workUntil(15000) { playing })
        assertEquals("Поп радио", text(R.id.player_small_track))
        // For a station, the mini player shows the radio catalog title where a track's artist
        // would be.
        assertEquals(app.current.getString(R.string.catalog_title_radio), text(R.id.player_small_people))
        assertEquals("Поп радио", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun unpaidUserMeetsTheRightsCheck() {
        app = startApp("992900011004", paid = false)
        val before = current
        KoinJavaComponent.get(Navigation::class.java).playAlbum(1)
        assertTrue(app.workUntil { controller.error.value != null })
        assertFalse(controller.player.playWhenReady)
        assertEquals(PlayerErrorType.NOT_AUTHORIZED, controller.error.value)
        // The refused album does not replace the playable that was current before the request.
        assertEquals(before, current)
        assertEquals(View.VISIBLE, view(R.id.sub_stopped).visibility)
        assertFalse(Auth.isAllowPlay())
    }

    // ---- rules the jobs rest on ----

    @Test
    fun newListReplacesTheQueueThePlayerPlays() {
        playAlbum("992900011005")
        KoinJavaComponent.get(Navigation::class.java).playAlbum(2)
        assertTrue(app.workUntil(10000) { current?.id == 4 && playing })
        // The player's current media item carries the Track as its tag, so the player's own queue
        // changed and not only the order controller's.
        assertEquals(4, (controller.player.currentMediaItem!!.localConfiguration!!.tag as Track).id)
        assertEquals(listOf(4, 5, 6), controller.orderController.currentList().value!!.map { it.id })
        assertEquals("Neon Streets", text(R.id.player_small_track))
        // the queue, position and modes come back from DB and Prefs as on the next start
        tap(R.id.player_large_forward)
        tap(R.id.player_large_btn_tracklist_repeat)
        // A second order controller built from the same controller and Prefs reads back the saved
        // queue, position, repeat mode and list, as a new start would.
        val restored = OrderController(controller, KoinJavaComponent.get(Prefs::class.java))
        assertEquals(listOf(4, 5, 6), restored.getDirectList().map { it.id })
        assertEquals(5, restored.currentPlayable().value!!.id)
        assertEquals(PlayerRepeat.ONE, restored.currentRepeatMode().value)
        assertEquals(2, restored.currentListInfo().value!!.id)
    }

    @Test
    fun brokenStreamsAreSkippedAndOfflineModeBlocksStreams() {
        playAlbum("992900011006")
        val tracks = API.getAlbumFull(1).value!!.tracks!!
        val helper = KoinJavaComponent.get(PlayerHelper::class.java)
        // The list starts at index 0 with a track that has no playable source; playback must go on
        // to track 1 while SOURCE_ERROR stays set as the last error.
        helper.playGeneric(listOf(Track(999, "Lost", 10)) + tracks, 0)
        assertTrue(app.workUntil(10000) { current?.id == 1 && playing })
        assertEquals(PlayerErrorType.SOURCE_ERROR, controller.error.value)
        // offline, only downloaded tracks play: none is, so playback stops
        KoinJavaComponent.get(Prefs::class.java).setOffline(true)
        helper.playGeneric(tracks, 1)
        // With no track available offline, the player ends paused instead of playing.
        assertTrue(app.workUntil(5000) { controller.playerState.value == PlayerState.PAUSED })
        assertFalse(playing)
    }

    @Test
    fun signedOutUserIsSentToSignInAndNothingPlays() {
        app = startApp("992900011008")
        // Signs out after the app has started, so the play request below comes from a signed-out
        // user.
        Auth.setUser(null, false)
        val before = current
        KoinJavaComponent.get(Navigation::class.java).playAlbum(1)
        // AppDriver follows the sign-in activity that the refused request starts.
        assertTrue(app.workUntil(3000) { app.current is ActivityAuth })
        assertEquals(PlayerErrorType.NOT_AUTHORIZED, controller.error.value)
        assertEquals(before, current)
    }
}
