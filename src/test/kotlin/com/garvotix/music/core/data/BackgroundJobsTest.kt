/*
 * Runs the app's background services against TestServer while switching the network on and off
 * through the shadow ConnectivityManager. The cases are a first start with no network that must
 * still end its refresh, downloads that play offline and whose listens are sent later, likes and
 * playlists synced both ways, a subscription status change picked up from the server, and
 * reporting of the delay before a streamed track plays. The services finish asynchronously, so
 * every check polls with workUntil while the app runs. Prefs and PlayerController are fetched from
 * Koin on each use.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.garvotix.music.AppDriver
import com.garvotix.music.TestServer
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.profile.serverLog
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.workUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The background jobs (core/data services) as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The connected network info is captured once when the test class is built, so online(true)
     * can put back the same info after online(false) has cleared it.
     */
    private val network = manager.activeNetworkInfo
    private val prefs get() = get(Prefs::class.java)
    private val player get() = get(PlayerController::class.java)

    private fun online(on: Boolean) {
        // A null active network makes ConnectivityManager report no connection; the
        // CONNECTIVITY_ACTION broadcast then makes listening receivers react to the change.
        shadowOf(manager).setActiveNetworkInfo(if (on) network else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun firstStartWithoutNetworkEndsRefreshThenRefillsWhenBack() {
        // Its value is unused; the line only makes sure the server object exists before the app
        // sends requests.
        TestServer.server
        // Onboarding is passed, no user is set and the DB is empty, which gives a signed-out first
        // start that skips onboarding.
        prefs.setOnboardingPassed(true)
        Auth.setUser(null, false)
        DB.instance().clear()
        online(false)
        val app = AppDriver()
        // every section of the refresh fails; it still ends, so the splash gives way
        assertTrue(app.workUntil { app.find("no_internet") != null })
        // The flag is false, so the recommendations part of the refresh ended even though its
        // requests failed.
        assertFalse(DataUpdaterService.isRecommendationsInProgress)
        online(true)
        // With the network back, an update is started directly, and the check waits until all
        // three order lists hold entries.
        DataUpdaterService.startUpdate(context)
        assertTrue(app.workUntil { listOf("sc_order", "sw_order", "categories_order").all { DB.instance().countOrder(it) > 0 } })
    }

    @Test
    fun downloadsPlayWithoutNetworkAndTheirListensAreSentLater() {
        val app = startApp("992900000201")
        val album = API.getAlbumFull(3).value!!
        val selection = API.getSelectionDetails(1)
        // This track comes from an album that is never downloaded, so it shows what offline mode
        // refuses to play.
        val elsewhere = API.getAlbumFull(7).value!!.tracks[0]
        get(Downloader::class.java).download(album)
        get(Downloader::class.java).download(selection)
        val storage = get(LocalStorageUtils::class.java)
        // The wait runs for up to 60 s because two track sets are downloaded; it also waits for
        // SyncService to stop, so no sync is running once the network goes off.
        assertTrue(app.workUntil(60000) {
            (album.tracks + selection.tracks).all { storage.findTrackFile(it.id) != null } && !SyncService.isSyncing()
        })
        assertTrue(listOf(album.cover, selection.cover).all { storage.findCoverFile(it) != null })

        online(false)
        // Both the device network and the app's own offline setting are switched off.
        prefs.setOffline(true)
        assertFalse(elsewhere.canPlayNow())
        get(PlayerHelper::class.java).playOneTrack(album.tracks[0])
        assertTrue(app.workUntil { player.playerState.value == PlayerState.PLAYING })
        player.pause()
        // Playing a downloaded track offline stores a listen in StatStorage for later sending.
        assertTrue(StatStorage.getListens(2).any { it.trackId == album.tracks[0].id })

        prefs.setOffline(false)
        online(true)
        // Once online again, one run of StatSenderService must empty the stored listens.
        StatSenderService.run()
        assertTrue(app.workUntil { StatStorage.getListens(2).isEmpty() })
    }

    @Test
    fun likesPlaylistsAndStatusComeInFromServer() {
        val app = startApp("992900000202")
        // The like is made only in the local DB and the playlist only on the server, so one sync
        // must push the like (no pending likes, album 3 in the server collection) and pull the
        // playlist into the DB.
        DB.instance().likeAlbum(API.getAlbumFull(3).value!!)
        API.createPlaylist("Road trip", false)
        LikesAndPlaylistsSyncService.startSync(context)
        assertTrue(app.workUntil {
            API.getMyCollection().albums.any { it.id == 3 } && DB.instance().getLikesPending(2).isEmpty() &&
                DB.instance().playlists.any { it.title == "Road trip" }
        })
        // the operator stops billing: the next status check shows it
        TestServer.server.setPaid("992900000202", false)
        AutoAuthAndStatusService.run()
        // The check waits for Auth to take the new status and for the screen to show the
        // sub_stopped view.
        assertTrue(app.workUntil { Auth.getSubStatus() == 2 && app.find("sub_stopped") != null })
    }

    @Test
    fun delayBeforeStreamedPlayIsReported() {
        val app = startApp("992900000203")
        get(PlayerHelper::class.java).playOneTrack(API.getAlbumFull(1).value!!.tracks[0])
        // Album 1's first track has id 1, so the server's playDelays log must gain an entry that
        // starts with that id.
        assertTrue(app.workUntil { serverLog("playDelays").any { it.toString().startsWith("1 ") } })
        player.pause()
    }
}
