package com.garvotix.music.catalog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppDriver
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.profile.startApp
import com.garvotix.music.profile.workUntil
import com.garvotix.music.recommendations.ui.ActivitySelectGenres
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The catalog and recommendations tabs, the selection screen and the genre choice, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private lateinit var app: AppDriver
    private val playing get() = KoinJavaComponent.get(PlayerController::class.java).orderController.currentPlayable().value

    /** The player is one object for the whole JVM, and the carousel's Timer runs until its view leaves the window. */
    @After
    fun close() {
        KoinJavaComponent.get(PlayerController::class.java).pause()
        app.stack.last().pause().stop()
        app.stack.reversed().forEach { it.destroy() }
    }

    /** Taps [v] as a finger would: the nearest view up the tree that listens for clicks. */
    private fun tap(v: View?) = assertTrue("nothing to tap", app.tap(v))

    /** Scrolls the screen's list until a view shows [text]; null if no row has it. */
    private fun seek(text: String, list: String = "recycler_view"): View? {
        val rv = app.find(list) as RecyclerView
        for (i in 0 until rv.adapter!!.itemCount) {
            app.find("@$text")?.let { return it }
            rv.scrollToPosition(i); app.pass(200)
        }
        return app.find("@$text")
    }

    private fun open(text: String) { tap(seek(text)); assertTrue(app.workUntil { app.find("btn_like") != null }) }

    @Test
    fun catalogRowsOpenSelectionsAndPlay() {
        app = startApp("992900001301", true)
        assertTrue(app.workUntil { app.find("@Хиты лета") != null })
        // the carousel moves on by itself, then a tap opens the selection shown
        assertTrue(app.workUntil(40000) { app.find("@В дорогу") != null })
        open("В дорогу")
        assertTrue(app.workUntil { app.find("@Dust and Stone") != null })
        tap(app.find("@Dust and Stone"))
        assertTrue(app.workUntil { playing?.id == 9 })
        // like through the activity's selection menu; the icon follows the DB
        val like = app.find("btn_like") as ImageView
        val before = like.drawable.constantState
        tap(like)
        assertTrue(app.workUntil { DB.instance().isSelectionLiked(2) && like.drawable.constantState != before })
        app.current.onBackPressed(); app.pass(500)
        open("Для работы")       // square slider
        assertNotNull(app.find("@Late Evening"))
        app.current.onBackPressed(); app.pass(500)
        open("Джаз на ночь")     // rect slider
        app.current.onBackPressed(); app.pass(500)
        tap(seek("Sun and Pulse"))  // day album
        assertTrue(app.workUntil { playing?.id == 23 })
        tap(seek("Рок радио"))
        assertTrue(app.workUntil { (playing as? Station)?.id == 2 })
        tap(seek("Signals"))        // news album plays
        assertTrue(app.workUntil { playing?.id == 13 })
    }

    @Test
    fun selectionShowsItsErrorViewWhenServerIsDown() {
        app = startApp("992900001302", true)
        assertTrue(app.workUntil { app.find("@Хиты лета") != null })
        val base = System.getProperty("music.api.base")
        System.setProperty("music.api.base", "http://127.0.0.1:1")
        try {
            tap(app.find("@Хиты лета"))
            assertTrue(app.workUntil { app.find("no_internet") != null })
        } finally {
            System.setProperty("music.api.base", base)
        }
        tap(app.find("load_error_retry"))
        assertTrue(app.workUntil { app.find("@Under the Sun") != null })
    }

    /** Starts the app as [phone] (paid) on the recommendations tab, once its row [row] has come. */
    private fun openRecommendations(phone: String, row: String) {
        app = startApp(phone, true)
        app.click("nav_recommendations")
        assertTrue(app.workUntil { seek(row) != null })
    }

    /** The list row (a child of the screen's list) that holds [v]. */
    private fun rowOf(v: View): View = if ((v.parent as View).id == R.id.recycler_view) v else rowOf(v.parent as View)

    @Test
    fun recommendationsPeopleRowPlaysAndLikesTheCentredOne() {
        openRecommendations("992900001303", "Сейчас слушают")
        // people row: play and like act on the person in the middle
        val row = rowOf(seek("Вам может понравиться")!!)
        val name = row.findViewById<TextView>(R.id.people_title).text.toString()
        tap(row.findViewById(R.id.play))
        assertTrue(app.workUntil { (playing as? Track)?.peoples?.any { it.name == name } == true })
        val like = row.findViewById<ImageView>(R.id.btn_like)
        val before = like.drawable.constantState
        tap(like)
        assertTrue(app.workUntil { like.drawable.constantState != before && DB.instance().likedPeoples.any { it.name == name } })
        // share sends the artist's link to the system chooser; a tap on the centred image opens the artist
        tap(row.findViewById(R.id.share)); shadowOf(Looper.getMainLooper()).idle()
        val shared = shadowOf(app.current).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/artists/"))
        val images = row.findViewById<DiscreteScrollView>(R.id.images)
        images.findViewHolderForAdapterPosition(images.currentItem)!!.itemView.findViewById<View>(R.id.image).performClick()
        assertTrue(app.workUntil { app.find("header_tracks") != null && app.texts().contains(name) })
    }

    @Test
    fun genreChoiceReachesServerAndRecommendations() {
        openRecommendations("992900001304", "Choose genres")
        tap(rowOf(seek("Choose genres")!!).findViewById(R.id.button))
        assertTrue(app.workUntil { app.current is ActivitySelectGenres && app.find("@Rock") != null })
        app.click("select_genres_button")
        assertTrue(app.workUntil { ShadowToast.getTextOfLatestToast() == app.current.getString(R.string.select_at_least_one_genre) })
        tap(app.find("@Rock"))
        app.click("select_genres_button")
        assertTrue(app.workUntil { app.find("@Northern Wind") != null })
        tap(app.find("@Northern Wind"))
        app.click("select_genres_button")
        assertTrue(app.workUntil { app.current !is ActivitySelectGenres })
        API.getPreferences().run { assertEquals(listOf(2), genreIds); assertEquals(listOf(2), peopleIds) }
        assertTrue(app.workUntil(30000) { seek("Ваш жанр: Рок") != null })
    }

    @Test
    fun recommendationsMoreListsTheShowcaseAndPagesOn() {
        openRecommendations("992900001305", "Сейчас слушают")
        tap(rowOf(seek("Сейчас слушают")!!).findViewById(R.id.more_button))
        val list = { app.find("recycler_view") as RecyclerView }
        // the showcase's first page, page 2 at once, page 3 (the last) when the list is scrolled to its end
        assertTrue(app.workUntil { app.find("progressbar")?.isShown != true && list().adapter?.itemCount == 20 })
        assertEquals("Сейчас слушают", (app.find("toolbar") as Toolbar).title)
        list().scrollBy(0, 100000)
        assertTrue(app.workUntil { list().adapter!!.itemCount == 24 })
        list().scrollBy(0, 100000); app.pass(2000)
        assertEquals(24, list().adapter!!.itemCount)
        app.current.onBackPressed()
        tap(rowOf(seek("Вам может понравиться")!!).findViewById(R.id.more_button))
        val people = API.getRecommendationsPage("maybe-like-it", 1).value!!.peoples!!.map { it.name }
        assertTrue(app.workUntil { list().adapter?.itemCount == people.size && app.texts().containsAll(people.take(3)) })
    }
}
