/*
 * Runs the genre-then-artist preference flow on one grid. The view model's currentScreen swaps the
 * adapter and the button label, its state toggles the spinner and the button, and its result ends
 * the activity. Taps on items call switchSelection, with the flag telling artists from genres, and
 * the button sends whatever the current screen has collected.
 */
package com.garvotix.music.recommendations.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.recommendations.adapter.ArtistAdapter
import com.garvotix.music.recommendations.adapter.GenreAdapter
import com.garvotix.music.recommendations.vm.VmActivitySelectGenres

import kotlinx.android.synthetic.main.activity_select_genres.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The user's preferences in two steps: genres, then artists of those genres. The button sends the
 * step's choice; VmActivitySelectGenres moves on and reports the end in its result.
 */
class ActivitySelectGenres : ActivityAppCompatBase() {

    /** How the flow ended, or STARTED while it runs. */
    enum class Result {
        /**
         * Every value except STARTED and SUCCESS makes the activity show an error toast and
         * finish.
         */
        STARTED, SUCCESS, CANNOT_GET_PREFERENCES, CANNOT_SEND_PREFERENCES, CANNOT_GET_PEOPLE_BY_GENRES
    }

    private val vm: VmActivitySelectGenres by viewModel()
    private val prefs: Prefs by inject()

    private val genreAdapter = GenreAdapter { vm.switchSelection(it, false) }
    /**
     * Created only when the artist screen first needs it.
     */
    private val artistAdapter by lazy { ArtistAdapter { vm.switchSelection(it, true) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView, so the layout inflates with it; any stored value
        // other than light gives the dark theme.
        if (prefs.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        } else setTheme(R.style.AppTheme_Dark)

        setContentView(R.layout.activity_select_genres)

        // Three columns; the header and the footer take a whole row.
        select_genres_list.layoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With no adapter yet, every position spans the full width of three columns.
                    val adapter = select_genres_list.adapter ?: return 3
                    return if (adapter.getItemViewType(position) == GenreAdapter.TYPE_ITEM) 1 else 3
                }
            }
        }

        vm.currentScreen.observe(this, Observer {
            val artists = it == VmActivitySelectGenres.Screen.SELECT_ARTISTS
            // Swapping the adapter redraws the list; the span lookup then asks the new adapter for
            // view types.
            select_genres_list.adapter = if (artists) artistAdapter else genreAdapter
            select_genres_button.setText(if (artists) R.string.main_done else R.string.main_next)
        })
        vm.genres.observe(this, Observer { it?.let { genreAdapter.items = it; genreAdapter.notifyDataSetChanged() } })
        // The selected lists are the view model's own, which switchSelection changes in place.
        vm.selectedGenres.observe(this, Observer { it?.let { genreAdapter.itemsSelected = it; genreAdapter.notifyDataSetChanged() } })
        vm.artists.observe(this, Observer { it?.let { artistAdapter.items = it; artistAdapter.notifyDataSetChanged() } })
        vm.selectedArtists.observe(this, Observer { it?.let { artistAdapter.itemsSelected = it; artistAdapter.notifyDataSetChanged() } })
        vm.state.observe(this, Observer {
            // Only the two selection states count as ready; in any other state the progress bar
            // shows and the button can't be pressed.
            val ready = it == VmActivitySelectGenres.State.GENRE_SELECTION || it == VmActivitySelectGenres.State.ARTISTS_SELECTION
            select_genres_progress.visibility = if (ready) View.GONE else View.VISIBLE
            select_genres_button.isEnabled = ready
        })
        vm.result.observe(this, Observer {
            when (it) {
                Result.SUCCESS -> {
                    // Success asks the view model to refresh recommendations before closing.
                    vm.launchRecommendationRefresh()
                    finish()
                }
                // STARTED means the flow is still running, and null comes before any result, so
                // neither closes the screen.
                Result.STARTED, null -> {}
                else -> {
                    Toast.makeText(this, R.string.main_select_genres_error, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })

        select_genres_button.setOnClickListener {
            // On the artist screen the button accepts the artists; on any other screen, including
            // before currentScreen has a value, it sends the genres.
            if (vm.currentScreen.value == VmActivitySelectGenres.Screen.SELECT_ARTISTS) vm.acceptSelectedArtists()
            else vm.sendSelectedGenres()
        }
    }
}
