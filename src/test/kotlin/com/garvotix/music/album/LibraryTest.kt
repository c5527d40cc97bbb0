/*
 * Drives the app through its search, album, artist, playlist and My Music screens with AppDriver,
 * checking what each page shows, what it plays, and what reaches the local DB and the server API.
 * Each test starts the app through startApp and then moves only by clicks, taps and typed text. It
 * waits on conditions through workUntil rather than for fixed times. Small helpers read the
 * fragment on top of the main container, the newest bottom menu sheet, the latest dialog and the
 * player's current list. Server failures are made by pointing the music.api.base property at port
 * 1 on the local host, then restoring it in a finally block.
 */
package com.garvotix.music.album

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garvotix.music.AppDriver
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.core.ui.BottomMenuFragment
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.people.ui.FragmentPeople
import com.garvotix.music.people.ui.FragmentPeopleSelections
import com.garvotix.music.people.ui.FragmentPeopleTracks
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.mymusic.ui.FragmentMyMusicMore
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.workUntil
import com.garvotix.music.search.ui.FragmentSearchMore
import com.garvotix.music.search.ui.FragmentSuggest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Album, artist, playlist, My Music and search pages, each reached from the app's start as a user would. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Every test sets this through startApp, directly or by way of openSearch, before any helper
     * reads it.
     */
    private lateinit var app: AppDriver
    /**
     * Reads current on each use, so it follows whichever activity is on top of AppDriver's stack.
     * The cast throws if that activity is not an AppCompatActivity.
     */
    private val main get() = app.current as AppCompatActivity
    /**
     * The fragment now held in the main container, or null if there is none. The tests use it to
     * tell which page is showing.
     */
    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * containsAll ignores order and repeats, so a text shown twice counts once here; count below
     * checks how many times a text appears.
     */
    private fun shows(vararg texts: String) = app.workUntil { app.current is ActivityMain && app.texts().containsAll(texts.toList()) }
    private fun count(text: String) = app.texts().count { it == text }
    private fun playing(): ListInfo? {
        // The getter is reached by reflection with isAccessible set, so the call works whether or
        // not it is public. The result is null while the view model holds no list.
        val get = ActivityMain::class.java.getDeclaredMethod("getVmPlayer").apply { isAccessible = true }
        return (get.invoke(main) as VmActivityMainPlayer).currentPlaylistInfo.value
    }

    /** Taps the row showing [text] (the nearest clickable view around it). */
    private fun tap(text: String, root: View? = null) {
        // With a root, the whole tree under it is searched, shown or not. Without one,
        // AppDriver.find searches only visible views, using a leading @ to match by text. A text
        // that is not found gives null, and the assertion below then fails with the row's name.
        val v: View? = root?.let { all(it).firstOrNull { t -> (t as? android.widget.TextView)?.text?.toString() == text } } ?: app.find("@$text")
        // app.tap climbs from the text view to the nearest ancestor that has a click listener, so
        // the row's own handler runs.
        assertTrue("no row $text", app.tap(v))
        // The condition never holds, so this only lets time pass until the tap's work has landed.
        app.workUntil(1000) { false }
    }
    /**
     * Unlike AppDriver's visible, this does not check isShown, so it also reaches views inside
     * dialogs and sheets.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun sheet(): View {
        assertTrue(app.workUntil { main.supportFragmentManager.fragments.any { it is BottomMenuFragment && it.view != null } })
        // If several menus are still held by the fragment manager, the last one in its list is
        // used.
        return main.supportFragmentManager.fragments.filterIsInstance<BottomMenuFragment>().last().requireView()
    }
    /**
     * The wait lets a dialog asked for by the previous click appear. The dialog returned is not
     * checked for being shown.
     */
    private fun dialog(): Dialog { app.workUntil(1000) { false }; return ShadowDialog.getLatestDialog() }
    /**
     * Covers both AppCompat and framework alert dialogs. A dialog of any other type fails the
     * second cast.
     */
    private fun Dialog.press() = (this as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        ?: (this as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Throws if the dialog holds no EditText.
     */
    private fun Dialog.edit() = all(window!!.decorView).filterIsInstance<EditText>().first()

    private fun openSearch(phone: String? = "992900001401") {
        app = startApp(phone)
        app.click("nav_search")
        // && binds tighter than ||, so the wait ends either on the suggest page with its search
        // box or on the sign-in button, which a signed-out start shows instead.
        assertTrue(app.workUntil { top() is FragmentSuggest && app.find("search_edittext") != null || app.find("authorize_button") != null })
    }

    private fun search(q: String) {
        // Typing alone fills the box; the editor action then asks for a full search, as the
        // keyboard's search key would.
        app.type("search_edittext", q)
        (app.find("search_edittext") as EditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun searchSuggestsFindsPagesMoreAndReportsNothingFound() {
        openSearch()
        app.type("search_edittext", "sun")
        // Text in the box brings suggestions even before a search is run.
        assertTrue(shows("Under the Sun", "Sunny Lane"))
        search("sun")
        assertTrue(shows("Sun Rays", "Sunset Drive", "Sun and Pulse", "Sunny Lane"))
        (top() as FragmentSuggest).searchTracksMoreButton!!.performClick()
        assertTrue(app.workUntil { top() is FragmentSearchMore && app.texts().contains("Sun and Pulse") })
        // The more page must list this track exactly once among the visible texts.
        assertEquals(1, count("Under the Sun"))
        app.current.onBackPressed()
        assertTrue(app.workUntil { top() is FragmentSuggest })
        search("rain")
        assertTrue(shows("Heavy Rain", "Slow Rain Waltz"))
        // A new query replaces the earlier results instead of adding to them.
        assertFalse(app.texts().contains("Sun Rays"))
        search("xyzzy")
        assertTrue(app.workUntil { app.find("nothing_found_view") != null })
        app.type("search_edittext", "")
        // Clearing the box removes the empty-result view again.
        assertTrue(app.workUntil { app.find("nothing_found_view") == null })
    }

    @Test
    fun signedOutMyMusicAndSearchLeadToSignIn() {
        app = startApp(null)
        app.click("nav_my_music")
        assertTrue(app.workUntil { app.find("authorize_button") != null })
        app.click("authorize_button")
        // AppDriver follows the started activity, and the back press below finishes it and returns
        // to ActivityMain.
        assertTrue(app.workUntil { app.current is ActivityAuth })
        app.current.onBackPressed()
        assertTrue(app.workUntil { app.current is ActivityMain })
        app.click("nav_search")
        assertTrue(app.workUntil { app.find("authorize_button") != null })
        app.click("authorize_button")
        assertTrue(app.workUntil { app.current is ActivityAuth })
    }

    @Test
    fun suggestedTrackOpensAlbumWhichPlaysPausesLikesAndOpensItsMenu() {
        openSearch()
        app.type("search_edittext", "morning")
        assertTrue(shows("Morning Coffee"))
        tap("Morning Coffee")
        assertTrue(shows("Sun Rays", "Under the Sun", "Sunset Drive"))
        // Back to search and the suggestion tapped at once, before the search screen's delayed keyboard request
        app.current.onBackPressed()
        // until is used instead of workUntil to give the page at most 300 ms to return with the
        // album's rows gone, so that the tap below lands inside that window.
        assertTrue(app.until(300) { top() is FragmentSuggest && app.find("@Sun Rays") == null })
        tap("Morning Coffee")
        assertTrue(shows("Sun Rays", "Under the Sun", "Sunset Drive"))
        // Opening the album also starts it playing as album id 1.
        assertTrue(app.workUntil { playing()?.let { it.type == ListInfo.Type.ALBUM && it.id == 1 } == true })
        app.click("btn_like")
        assertTrue(app.workUntil { DB.instance().isAlbumLiked(1) })
        app.click("btn_menu")
        val menu = sheet()
        // The album's menu sheet offers sharing, and its like entry reverses the like made through
        // the button.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.share_container).visibility)
        menu.findViewById<View>(R.id.like_container).performClick()
        assertTrue(app.workUntil { !DB.instance().isAlbumLiked(1) })
    }

    @Test
    fun albumPageShowsErrorAndLoadsOnRetry() {
        openSearch()
        app.type("search_edittext", "thunder")
        assertTrue(shows("Thunder Line"))
        val base = System.getProperty("music.api.base")
        // Nothing answers at port 1, so the album request fails and the page shows its retry view.
        System.setProperty("music.api.base", "http://127.0.0.1:1")
        try {
            tap("Thunder Line")
            assertTrue(app.workUntil { app.find("load_error_retry") != null })
        } finally {
            // Restored even when the assertion fails, so the retry below and any later test reach
            // the real server.
            System.setProperty("music.api.base", base)
        }
        app.click("load_error_retry")
        assertTrue(shows("Heavy Rain", "Valley of Iron"))
    }

    @Test
    fun artistPageWithItsTracksAndSelections() {
        openSearch()
        search("sunny")
        assertTrue(shows("Sunny Lane"))
        tap("Sunny Lane")
        assertTrue(app.workUntil { top() is FragmentPeople && app.find("header_tracks") != null && app.texts().contains("Under the Sun") })
        app.click("btn_like")
        assertTrue(app.workUntil { DB.instance().isPeopleLiked(1) })
        app.click("header_tracks")
        assertTrue(app.workUntil { top() is FragmentPeopleTracks && app.texts().contains("Morning Coffee") })
        tap("Morning Coffee")
        // Tapping a track in the artist's track list starts a list playing.
        assertTrue(app.workUntil { playing() != null })
        app.current.onBackPressed()
        assertTrue(app.workUntil { top() is FragmentPeople && app.find("header_selections") != null })
        app.click("header_selections")
        assertTrue(app.workUntil { top() is FragmentPeopleSelections && app.texts().contains("Хиты лета") })
    }

    @Test
    fun playlistAndLikeMadeFromSearchAreShownInMyMusicPlaylistPlayedRenamedAndDeleted() {
        openSearch()
        search("sunset")
        assertTrue(shows("Sunset Drive"))
        // The first visible view with the id menu: the menu of the found track's row.
        app.click("menu")
        sheet().findViewById<View>(R.id.add_to_playlist_container).performClick()
        (dialog() as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        dialog().apply { edit().setText("Road trip") }.press()
        assertTrue(app.workUntil { API.getPlaylists().any { it.title == "Road trip" } })
        // single fails if more than one playlist has this title. The id is kept for checking play,
        // rename and deletion later.
        val id = API.getPlaylists().single { it.title == "Road trip" }.id
        app.click("menu")
        sheet().findViewById<View>(R.id.like_container).performClick()
        assertTrue(app.workUntil { DB.instance().isTrackLiked(3) })

        app.click("nav_my_music")
        // My Music lists both the new playlist and the liked track.
        assertTrue(shows("Road trip", "Sunset Drive"))
        app.find("more_button")!!.performClick()
        assertTrue(app.workUntil { top() is FragmentMyMusicMore })
        app.current.onBackPressed()
        assertTrue(shows("Road trip"))
        tap("Road trip")
        assertTrue(app.workUntil { top() is FragmentPlaylist && app.texts().contains("Sunset Drive") })
        app.click("play_button")
        // Play on the playlist page plays the list as a PLAYLIST with the server's id.
        assertTrue(app.workUntil { playing()?.let { it.type == ListInfo.Type.PLAYLIST && it.id == id } == true })

        app.click("btn_menu")
        sheet().findViewById<View>(R.id.rename_playlist_container).performClick()
        dialog().apply { edit().setText("Night drive") }.press()
        assertTrue(app.workUntil { API.getPlaylists().any { it.id == id && it.title == "Night drive" } })
        app.click("menu")
        // This is the track row's menu on the playlist page; confirming its removal empties the
        // playlist, which held only this track.
        sheet().findViewById<View>(R.id.remove_container).performClick()
        dialog().press()
        assertTrue(app.workUntil { API.getTrackList(id).isEmpty() })
        app.click("btn_menu")
        // The page's own menu this time, so removing deletes the playlist itself on the server.
        sheet().findViewById<View>(R.id.remove_container).performClick()
        dialog().press()
        assertTrue(app.workUntil { API.getPlaylists().none { it.id == id } })
    }
}
