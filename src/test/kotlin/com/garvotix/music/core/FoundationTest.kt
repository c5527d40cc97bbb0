/*
 * Checks under Robolectric what the app's other tests build on. It checks that the Application is
 * App and that its Koin graph resolves every type in TYPES, and that Prefs values outlive the
 * object that set them while going offline sends a local broadcast. It also checks that an Album
 * survives a round trip through a parceled Intent, that DB keeps likes, orders, playlists and
 * downloads, and that every layout file inflates under both app themes. The tests share no fields:
 * each one reads the running application through the app getter and takes what it needs from Koin
 * or DB.instance().
 */
package com.garvotix.music.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.view.LayoutInflater
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File

/** The parts every job stands on: the App and its Koin module, Prefs, entities in intents, the DB, the layouts. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    /**
     * This is a getter, not a stored value, so each use reads the application Robolectric holds at
     * that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appResolvesEveryViewModelAndSingleton() {
        assertTrue(app is App)
        // KoinJavaComponent.get throws when a type has no definition or one of its dependencies
        // cannot be built, so resolving each name by reflection is the whole check and needs no
        // assertion.
        for (name in TYPES) KoinJavaComponent.get(Class.forName("com.garvotix.music.$name"))
        // Two lookups must return the same object, which holds only if these three are declared as
        // single instances; a factory definition would hand back two objects and fail assertSame.
        for (single in listOf("core.data.legacy.Prefs", "core.util.Navigation", "core.player.PlayerController")) {
            val cls = Class.forName("com.garvotix.music.$single")
            assertSame(KoinJavaComponent.get(cls), KoinJavaComponent.get(cls))
        }
        // The Context that Koin injects must be the application itself.
        assertSame(app, KoinJavaComponent.get(Context::class.java))
    }

    @Test
    fun prefsSurviveANewInstanceAndOfflineIsHeard() {
        val lbm = LocalBroadcastManager.getInstance(app)
        val heard = ArrayList<String>()
        // The receiver records the action of every local broadcast that passes the
        // ONLINE_OFFLINE_CHANGED filter.
        lbm.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { heard.add(i.action!!) }
        }, IntentFilter(Prefs.ONLINE_OFFLINE_CHANGED))
        Prefs(app, lbm).apply { theme = "light"; isOffline = true }
        // LocalBroadcastManager delivers on the main looper, so the looper is run until idle
        // before heard is read; without this the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh Prefs reads stored values rather than the first object's fields, so matching
        // values show that they persisted.
        val again = Prefs(app, lbm)
        assertEquals("light", again.theme)
        assertTrue(again.isOffline)
        // Exactly one action is heard: setting theme sends nothing, and isOffline = true sends one
        // broadcast.
        assertEquals(listOf(Prefs.ONLINE_OFFLINE_CHANGED), heard)
    }

    @Test
    fun entityComesBackEqualThroughAnIntent() {
        val album = Album().apply {
            id = 7; name = "Sun Rays"; cover = "c7"
            peoples.add(People(3, "Sunny Lane"))
        }
        val parcel = Parcel.obtain()
        // The cast selects the Parcelable overload of putExtra, and the whole Intent is written,
        // so the album is flattened inside the intent's extras bundle.
        Intent("x").putExtra("album", album as android.os.Parcelable).writeToParcel(parcel, 0)
        // The parcel is rewound to its start before it is read back.
        parcel.setDataPosition(0)
        // The extras class loader is set so that the bundle can rebuild Album when
        // getParcelableExtra unparcels it.
        val back = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(Album::class.java.classLoader) }
            .getParcelableExtra<Album>("album")!!
        assertEquals(album, back)
        // These field checks after the equality check confirm that the name and the nested people
        // list were read back.
        assertEquals("Sun Rays", back.name)
        assertEquals("Sunny Lane", back.peoples[0].name)
    }

    @Test
    fun dbKeepsLikesOrdersPlaylistsAndDownloads() {
        val db = DB.instance()
        val heard = ArrayList<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { heard.add(i.action!!) }
        }, IntentFilter().apply { addAction("ACTION_LIKE_TRACK"); addAction("ACTION_UNLIKE_TRACK") })
        // The track is built from JSON, the way an API reply is parsed; its id 11 is the one
        // queried below.
        val track = Track.fromJson(org.json.JSONObject("""{"id":11,"name":"Under the Sun","duration":10}"""))
        db.likeTrack(track)
        assertTrue(db.isTrackLiked(11))
        db.unlikeTrack(11)
        assertFalse(db.isTrackLiked(11))
        // The like and unlike broadcasts arrive only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ACTION_LIKE_TRACK", "ACTION_UNLIKE_TRACK"), heard)

        // An order keeps its sequence: 3, 1, 2 comes back unsorted.
        db.putOrder("sc_order", listOf(3, 1, 2))
        assertEquals(listOf(3, 1, 2), db.getOrder("sc_order"))
        db.addOrUpdatePlaylist(Playlist(5, "Road"))
        assertEquals("Road", db.getPlaylistsById(5)!!.title)
        // hasDownload is asked with the same arguments before and after downloadTrack, so only
        // that call can turn the answer true.
        assertFalse(db.hasDownload(1, 11))
        db.downloadTrack(track)
        assertTrue(db.hasDownload(1, 11))
    }

    @Test
    fun everyLayoutInflatesInBothThemes() {
        // The layout names come from the files in src/main/res/layout, a path resolved against the
        // working directory, so the test must run from the module directory; a new layout is
        // covered without changing this code.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        // Each layout is inflated under both themes, so an attribute that only one theme defines
        // makes it fail.
        for (theme in listOf(R.style.AppTheme_Light, R.style.AppTheme_Dark)) {
            val context = ContextThemeWrapper(app, theme)
            for (name in names) {
                // getIdentifier maps each file name to its generated layout id.
                val id = app.resources.getIdentifier(name, "layout", app.packageName)
                try {
                    // A FrameLayout parent with attachToRoot false lets the root's layout
                    // parameters resolve without adding the view anywhere.
                    LayoutInflater.from(context).inflate(id, FrameLayout(context), false)
                } catch (e: Exception) {
                    // The failure is rewrapped so the report names the layout that broke.
                    throw AssertionError("layout $name", e)
                }
            }
        }
    }

    companion object {
        /**
         * These are class names relative to com.garvotix.music, covering the view models, Prefs,
         * utilities and player classes; a type missing from this list is not checked by
         * appResolvesEveryViewModelAndSingleton.
         */
        val TYPES = listOf("core.vm.VmActivityMain", "core.vm.VmActivityMainPlayer", "core.vm.VmActivityMainTrackMenu",
            "core.vm.VmActivityMainAlbumMenu", "core.vm.VmActivityMainSelectionMenu", "core.vm.VmActivityMainPeopleMenu",
            "core.vm.VmActivityMainPlaylistMenu", "core.vm.VmActivityMainAddToPlaylistMenu", "core.vm.VmNoInternet",
            "core.vm.VmActivityMainSubStatus", "recommendations.vm.VmActivitySelectGenres",
            "recommendations.vm.VmFragmentRecommendations", "catalog.vm.VmFragmentCatalog", "auth.vm.VmAuth",
            "album.vm.VmFragmentAlbum", "selection.vm.VmFragmentSelection", "playlist.vm.VmFragmentPlaylist",
            "profile.vm.VmActivityUserProfile", "profile.vm.VmFragmentFeedback", "profile.vm.VmFragmentAbout",
            "search.vm.VmFragmentSearch", "people.vm.VmFragmentPeople", "people.vm.VmFragmentPeopleTracks",
            "mymusic.vm.VmFragmentMyMusic", "splash.vm.VmActivitySplash", "bonus.vm.VmBonus",
            "core.data.legacy.Prefs", "core.util.LocalStorageUtils", "core.util.Navigation", "core.util.Sharer",
            "core.util.ThemeUtils", "core.util.Downloader", "core.util.NetworkUtils", "core.util.InternetModeUtils",
            "core.player.PlayerController", "core.player.PlayerHelper", "core.player.NotificationController")
    }
}
