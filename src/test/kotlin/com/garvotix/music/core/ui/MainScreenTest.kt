/*
 * Drives ActivityMain after a full start. It covers the bottom tabs, every screen that
 * Navigation's calls open along with the data each shows, the share and scroll broadcasts, the
 * Back order through the large player, pages and search, and each bottom menu. The helpers read
 * the fragment on top of fragment_container, the selected tab and the dialog tagged "menu" afresh
 * on each call. shows polls until the expected fragment type and texts appear. frames draws the
 * window repeatedly, because the player's MotionLayout moves only when it is drawn.
 */
package com.garvotix.music.core.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.AppDriver
import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.catalog.ui.FragmentCatalog
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.mymusic.ui.FragmentMyMusicMore
import com.garvotix.music.people.ui.FragmentPeople
import com.garvotix.music.people.ui.FragmentPeopleSelections
import com.garvotix.music.people.ui.FragmentPeopleTracks
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.ui.FragmentAbout
import com.garvotix.music.profile.ui.FragmentFeedback
import com.garvotix.music.profile.ui.FragmentUserProfile
import com.garvotix.music.profile.workUntil
import com.garvotix.music.recommendations.ui.FragmentRecommendations
import com.garvotix.music.recommendations.ui.FragmentRecommendationsMore
import com.garvotix.music.search.ui.FragmentSearchMore
import com.garvotix.music.search.ui.FragmentSuggest
import com.garvotix.music.selection.ui.FragmentSelection
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ActivityMain from the app's start: tabs, the screens its broadcasts open, Back, the player bar and the menus. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var app: AppDriver
    private val nav get() = KoinJavaComponent.get(Navigation::class.java)
    private val main get() = app.current as ActivityMain
    /**
     * Only the fragment in fragment_container counts; menus are dialogs under the tag "menu" and
     * are read separately.
     */
    private val top: Fragment? get() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private val tab get() = (main.findViewById<BottomNavigationView>(R.id.navigation)).selectedItemId
    private val menu get() = main.supportFragmentManager.findFragmentByTag("menu") as DialogFragment?

    /** Waits for [T] on top of fragment_container with all [texts] on screen. */
    private inline fun <reified T> shows(vararg texts: String) {
        // The fragment is matched by its reified type; with no texts given, only the type is
        // checked.
        val ok = app.workUntil { top is T && app.texts().containsAll(texts.toList()) }
        // The failure message names the expected screen and texts next to what is on top and on
        // screen, so a mismatch shows both sides.
        assertTrue("${T::class.simpleName} ${texts.toList()}: $top ${app.texts()}", ok)
    }

    /** Draws the screen a frame at a time, as a display does: the player's MotionLayout moves only when drawn. */
    private fun frames() {
        val root = main.window.decorView
        // The bitmap takes the decor view's size, so the window must already be laid out;
        // Bitmap.createBitmap throws on a zero width or height.
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Ten draws 100 ms apart cover one second of the MotionLayout transition.
        repeat(10) { root.draw(canvas); app.pass(100) }
    }

    private fun opensMenu(item: BottomMenuFragment.Item?, click: () -> Unit) {
        click()
        // The menu counts as open only once its dialog is showing.
        assertTrue("$item", app.workUntil { menu?.dialog?.isShowing == true })
        // A null item skips the argument check; otherwise the menu's "item" argument must match.
        if (item != null) assertEquals(item, menu!!.requireArguments().getSerializable("item"))
    }

    @Test
    fun tabsSwitchScreens() {
        app = startApp()
        // The app opens on the catalog screen with the catalog tab selected.
        assertTrue(top is FragmentCatalog && tab == R.id.nav_catalog)
        app.click("nav_recommendations"); shows<FragmentRecommendations>("For you")
        app.click("nav_my_music"); shows<FragmentMyMusic>("My music")
        app.click("nav_search"); shows<FragmentSuggest>()
        app.click("nav_catalog"); shows<FragmentCatalog>("Catalog")
        assertEquals(R.id.nav_catalog, tab)
    }

    @Test
    fun navigationBroadcastsOpenTheirScreensWithTheirData() {
        app = startApp("992900001001")
        // The playlist is created on the server first, and the id it returns is used to open it.
        val playlist = Playlist(API.createPlaylist("Road trip", false).value!!, "Road trip")
        nav.showSettings(); shows<FragmentUserProfile>()
        nav.showAlbum(2); shows<FragmentAlbum>("City Lights", "Midnight Taxi")
        nav.showSelection(7); shows<FragmentSelection>("Blue Hour", "Slow Rain Waltz")
        nav.showPlaylist(playlist); shows<FragmentPlaylist>("Road trip")
        nav.showPeople(People(3, "Blue Hour Trio")); shows<FragmentPeople>("Blue Hour Trio", "Late Evening")
        nav.showArtistFromPlayer(listOf(People(2, "Northern Wind"))); shows<FragmentPeople>("Northern Wind", "Open Road")
        nav.showPeopleTracks(5, API.getAlbumFull(6).value!!.tracks!!); shows<FragmentPeopleTracks>("Heavy Rain", "Thunder Line")
        nav.showPeopleSelections(listOf(Selection().apply { id = 9; title = "Folk party" })); shows<FragmentPeopleSelections>("Folk party")
        nav.showSearchMore(DataType.TRACK); shows<FragmentSearchMore>()
        nav.showMyMusicMore(); shows<FragmentMyMusicMore>()
        nav.showRecommendationsMore(); shows<FragmentRecommendationsMore>()
        nav.showAbout(); shows<FragmentAbout>()
        nav.showFeedback(); shows<FragmentFeedback>()
        nav.showSearch(); shows<FragmentSuggest>()
        // showSearch also moves the bottom selection to the search tab.
        assertEquals(R.id.nav_search, tab)
        // sharing starts the system chooser with the link; scrolling folds the offline label
        val bm = KoinJavaComponent.get(LocalBroadcastManager::class.java)
        // Both broadcasts are sent before the looper is idled, so a single idle delivers both.
        bm.sendBroadcast(Intent(Sharer.ACTION_SHARE).putExtra(Sharer.DATA_SHARE_CONTENT, People(1, "Sunny Lane")))
        bm.sendBroadcast(Intent(NetworkUtils.ACTION_SCROLL).putExtra(NetworkUtils.EXTRA_SCROLL_Y, 30))
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text must hold the artist path for People 1.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/artists/1/"))
        // A second of running lets the offline label finish scaling after the 30 px scroll before
        // its scaleY is read, which must be 0.2 within 0.01.
        app.workUntil(1000) { false }
        assertEquals(0.2f, main.findViewById<View>(R.id.label_offline_mode).scaleY, 0.01f)
    }

    @Test
    fun backStepsThroughPlayerThenPagesThenSearchToItsTab() {
        app = startApp("992900001003")
        app.click("nav_my_music"); shows<FragmentMyMusic>()
        nav.showAlbum(1); shows<FragmentAlbum>("Sun Rays")
        nav.showPeople(People(1, "Sunny Lane")); shows<FragmentPeople>("Sunny Lane")
        nav.playAlbum(3)
        val player = main.findViewById<ViewPlayer>(R.id.player_view)
        assertTrue(app.workUntil { player.visibility == View.VISIBLE && "Open Road" in app.texts() })
        // The player is expanded and drawn until it settles, so the next Back meets it in its
        // large state.
        player.toLarge(); frames()
        main.onBackPressed(); frames()
        // The first Back only collapses the large player, and FragmentPeople stays on top.
        assertTrue(top is FragmentPeople)            // the large player stepped back first
        main.onBackPressed(); shows<FragmentAlbum>("Sun Rays")
        main.onBackPressed(); shows<FragmentMyMusic>()
        app.click("nav_search"); shows<FragmentSuggest>()
        // Back from search returns to the screen of the tab left before it, and the tab selection
        // follows within 3 s.
        main.onBackPressed(); shows<FragmentMyMusic>()
        assertTrue(app.workUntil(3000) { tab == R.id.nav_my_music })
    }

    @Test
    fun eachMenuOpensFromItsItem() {
        app = startApp("992900001002")
        val playlist = Playlist(API.createPlaylist("Mine", false).value!!, "Mine")
        nav.showAlbum(5); shows<FragmentAlbum>("Signals", "Grid Runner")
        opensMenu(BottomMenuFragment.Item.ALBUM) { app.click("btn_menu") }
        // The album menu is dismissed first, and then the view named "menu" opens a track's menu.
        opensMenu(BottomMenuFragment.Item.TRACK) { menu!!.dismiss(); app.click("menu") }
        // Add to playlist is opened from inside the track menu; its dialog has no item argument,
        // so only its type is checked.
        opensMenu(null) { menu!!.requireDialog().findViewById<View>(R.id.add_to_playlist_container).performClick() }
        assertTrue(menu is DialogAddToPlaylist)
        menu!!.dismiss()
        nav.showSelection(1); shows<FragmentSelection>("Under the Sun")
        opensMenu(BottomMenuFragment.Item.SELECTION) { app.click("btn_menu") }
        nav.showPlaylist(playlist); shows<FragmentPlaylist>("Mine")
        // The selection menu is dismissed inside the click, before the playlist's own menu button
        // is pressed.
        opensMenu(BottomMenuFragment.Item.PLAYLIST) { menu!!.dismiss(); app.click("btn_menu") }
        menu!!.dismiss()
        app.click("nav_search"); shows<FragmentSuggest>()
        app.type("search_edittext", "Pulse")
        (app.find("search_edittext") as EditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(app.workUntil { app.find("menu_button") != null })
        opensMenu(BottomMenuFragment.Item.PEOPLE) { app.click("menu_button") }
    }
}
