/*
 * Drives the recommendations screen. It loads showcases from the local DB in their stored order
 * and publishes them as adapter rows in `items`. It then refetches empty or outdated showcases
 * from the API one at a time, saves each to the DB and republishes the rows. Local broadcasts
 * steer it: updater start and end recompute `isRefreshing`, the recommendations-end action
 * reloads, show-more selects a showcase and opens its screen, give-me-more fetches further pages
 * into `dataToShowMore`, and going online starts the update service. The receivers are registered
 * in `init` and removed in `onCleared`.
 */
package com.garvotix.music.recommendations.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.recommendations.data.ShowCaseData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class VmFragmentRecommendations(
    val app: Application, val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent{

    /**
     * Flag for this ViewModel's own load. It is OR'ed with the service's flag in
     * `updateRefreshingStatus`, so the spinner stays on while either one runs.
     */
    private var internalUpdateInProgress = false
    /**
     * Only read or replaced while holding `loadDataMutex`.
     */
    private var loadDataJob: Job? = null

    internal val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher = Dispatchers.IO

    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Makes cancel-old-then-start-new atomic: a second `loadData` waits until the first has stored
     * its job, then cancels that job.
     */
    private val loadDataMutex = Mutex()

    private val navigation: Navigation by inject()


    /**
     * Mixed row list holding `ShowCaseData`, a banner marker string and
     * `FatDividerMultiAdapter.Divider.FAT` entries.
     */
    val items = MutableLiveData<List<Any>>()

    val isRefreshing = MutableLiveData<Boolean>()
    /**
     * Showcase taken from the current rows when a show-more request arrives.
     */
    val initialDataToShowMore = MutableLiveData<ShowCase>()
    /**
     * Later pages for the show-more screen, set to null each time that screen is opened.
     */
    val dataToShowMore = MutableLiveData<ShowCaseData>()

    private var receiverDataUpdate: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_UPDATER_START", "ACTION_UPDATER_END" -> updateRefreshingStatus()
                "ACTION_UPDATER_RECOMMENDATIONS_END" -> loadData()
            }
        }
    }

    private val receiverShowMore = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SHOW_MORE_RECOMMENDATIONS) {
                val slugIntent = intent.getStringExtra(EXTRA_SHOW_MORE_SLUG)
                Analytics.Content.showMore(slugIntent)
                // Takes the first `ShowCaseData` row whose slug matches. With no match both
                // LiveData values end up null and no navigation happens.
                val data = items.value?.firstOrNull { it is ShowCaseData && it.showCase?.slug == slugIntent } as ShowCaseData?
                initialDataToShowMore.value = data?.showCase
                dataToShowMore.value = null
                if (data != null) navigation.showRecommendationsMore()
            } else if (intent.action == GIVE_ME_MORE) {
                val slug = intent.getStringExtra(EXTRA_SHOW_MORE_SLUG)
                // Page defaults to 1 when the extra is missing.
                val newPage = intent.getIntExtra(EXTRA_SHOW_MORE_PAGE, 1)
                // Unknown slugs are ignored. For genre slugs a missing genre extra (-1) sends no
                // request.
                when (slug) {
                    "now-listening", "listen-tracks" -> getMoreRecommendations(slug!!, newPage)
                    "selected-genre" -> {
                        val genreId = intent.getIntExtra(EXTRA_SHOW_MORE_GENRE, -1)
                        val isAlbum = intent.getBooleanExtra(EXTRA_SHOW_MORE_IS_ALBUM, false)
                        if (genreId != -1)
                            if (isAlbum)
                                getMoreRecommendationsAlbumsByGenre(slug!!, newPage, genreId)
                            else
                                getMoreRecommendationsByGenre(slug!!, newPage, genreId)
                    }
                    "genre-new-tracks" -> {
                        val genreId = intent.getIntExtra(EXTRA_SHOW_MORE_GENRE, -1)
                        if (genreId != -1) getMoreRecommendationsByGenre(slug!!, newPage, genreId)
                    }
                }
            }
        }
    }

    private val offlineModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reacts only to the switch back online.
            if (intent.action == Prefs.ONLINE_OFFLINE_CHANGED && !prefs.isOffline()) {
                refresh(false)
            }
        }
    }

    init {
        // Starts with an empty list so `receiverShowMore` and the UI see a non-null value before
        // the first load.
        items.value = listOf()

        bm.registerReceiver(receiverDataUpdate, IntentFilter().apply {
            addAction("ACTION_UPDATER_START")
            addAction("ACTION_UPDATER_RECOMMENDATIONS_END")
            addAction("ACTION_UPDATER_END")
        })
        bm.registerReceiver(receiverShowMore, IntentFilter().apply {
            addAction(SHOW_MORE_RECOMMENDATIONS)
            addAction(GIVE_ME_MORE)
        })
        bm.registerReceiver(offlineModeReceiver, IntentFilter().apply {
            addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        })

        // Shows the service's current state before this ViewModel's own load begins.
        updateRefreshingStatus()
        loadData()

    }

    fun loadData() = uiScope.launch {
        loadDataMutex.withLock {
            // Waits for the previous load to finish cancelling. Its skipped final
            // `updateRefreshingStatus(false)` does no harm, because the new load sets the flag to
            // true again.
            loadDataJob?.cancelAndJoin()
            loadDataJob = loadDataInternal()
        }
    }
    private fun loadDataInternal() = uiScope.launch {
        updateRefreshingStatus(true)
        withContext(bgDispatcher) {
            val data = try {
                // A DB failure yields an empty list, so the screen shows no rows.
                DB.instance().getShowCasesByIds(DB.instance().getOrder("sc_order"))
            } catch (ignored: Exception) {
                arrayListOf()
            }

            // Cached showcases appear before any network work.
            withContext(uiDispatcher) { updateItems(data) }

            val db = DB.instance()
            // Last modification time per showcase id.
            val map = db.showCasesModificationTimestamp
            val now = System.currentTimeMillis()

            // Helper to check if showcase is outdated
            val needUpdateShowCase: (ShowCase) -> Boolean = { sc ->
                val timestamp = map[sc.id]
                // "listen-tracks" is never refreshed here
                sc.slug != "listen-tracks" &&
                        (timestamp == null || timestamp <= 0 || now - timestamp > DataUpdaterService.INTERVAL_RECOMMENDATIONS)
            }

            for (i in data.indices) {
                val sc = data[i]
                if (sc.isEmpty() || needUpdateShowCase(sc)) {
                    // A null API result keeps the cached showcase in place.
                    API.getRecommendShowcaseById(sc.id)?.also {
                        DB.instance().addOrUpdateShowCase(it)
                        DB.instance().updateOrder("sc_order", it)
                        prefs.setRecommendationsListenTime()

                        // Replaces the entry in place and republishes the whole list after each
                        // fetch, so rows update one by one.
                        data[i] = it
                        withContext(uiDispatcher) { updateItems(data) }
                    }//API
                }//if
            }//for
        }
        // Runs on Main, because the surrounding coroutine was launched in `uiScope`.
        updateRefreshingStatus(false)
    }

    private fun updateItems(showCases: List<ShowCase>) {
        // Drops "listen-tracks" and empty showcases. "selected-genre" without tracks is kept only
        // if it has albums, and "selections" without selections is dropped.
        val data =
            showCases.filter { it.slug != "listen-tracks" && !it.isEmpty }
                .flatMap {
                    if ("selected-genre" == it.slug && it.tracks.isEmpty()) {
                        listOfNotNull(
                            if (it.albums.isNotEmpty()) {
                                it.tracks.clear()
                                ShowCaseData(it)
                            } else null
                        )
                    } else if ("selections" == it.slug && it.selections.isEmpty()) {
                        listOf()
                    } else {
                        listOf(ShowCaseData(it) as Any)
                    }
                }
        val containsSelectedGenreShowcase =
            showCases.any { it.slug == "selected-genre" }
        // The banner marker is prepended only when rows exist and the unfiltered input has no
        // "selected-genre" showcase.
        val data2 =
            if (data.isNotEmpty() && !containsSelectedGenreShowcase) {
                data.toMutableList<Any>().apply {
                    add(0, ":__PreferencesBannerMultiAdapter__:")
                }
            } else {
                data as MutableList<Any>
            }

        //add separators
        ((data2.size - 1) downTo 1).forEach { data2.add(it, FatDividerMultiAdapter.Divider.FAT) }

        items.value = data2
    }

    fun play(tracks: ArrayList<Track>, trackToPlay: Track) {
        // The start index comes from `indexOf` on the same list.
        playerHelper.playGeneric(tracks, tracks.indexOf(trackToPlay))
    }

    fun refresh(force: Boolean) {

        // A forced refresh resets both stored recommendation times to 0 before the update service
        // is started.
        if (force) {
            prefs.setRecommendationsTime(0)
            prefs.setRecommendationsListenTime(0)
        }
        DataUpdaterService.startUpdate(app)
    }


    /**
     * Removes the three receivers registered in `init`.
     */
    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
        bm.unregisterReceiver(receiverShowMore)
        bm.unregisterReceiver(offlineModeReceiver)
    }

    /**
     * Fetches the page on IO and publishes on Main. A missing value gives `ShowCaseData` a null
     * showcase.
     */
    fun getMoreRecommendations(slug: String, newPage: Int) = uiScope.launch {
        val shortShowcase = withContext(bgDispatcher) {
            API.getRecommendationsPage(slug, newPage)
        }
        dataToShowMore.value = ShowCaseData(shortShowcase.value as ShowCase?, newPage)
    }
    fun getMoreRecommendationsByGenre(slug: String, newPage: Int, genreId: Int) = uiScope.launch {
        val shortShowcase = withContext(bgDispatcher) {
            API.getRecommendationsPageByGenre(slug, newPage, genreId)
        }
        dataToShowMore.value = ShowCaseData(shortShowcase.value as ShowCase?, newPage)
    }

    /**
     * After fetching the page, loads each album's full data one by one to fill `trackIds`, using
     * an empty list when an album can't be fetched.
     */
    fun getMoreRecommendationsAlbums(slug: String, newPage: Int) = uiScope.launch {
        val shortShowcase = withContext(bgDispatcher) {
            API.getRecommendationsPage(slug, newPage)
        }
        val sc = shortShowcase.value as ShowCase?
        withContext(bgDispatcher) { sc?.albums?.onEach { it.trackIds = (API.getAlbumFull(it.id).value as AlbumFull?)?.trackIds ?: emptyList() } }
        dataToShowMore.value = ShowCaseData(sc, newPage)

    }
    /**
     * Genre-filtered form of `getMoreRecommendationsAlbums`, chosen for "selected-genre" when the
     * album extra is true.
     */
    fun getMoreRecommendationsAlbumsByGenre(slug: String, newPage: Int, genreId: Int) = uiScope.launch {
        val shortShowcase = withContext(bgDispatcher) {
            API.getRecommendationsPageByGenre(slug, newPage, genreId)
        }
        val sc = shortShowcase.value as ShowCase?
        withContext(bgDispatcher) { sc?.albums?.onEach { it.trackIds = (API.getAlbumFull(it.id).value as AlbumFull?)?.trackIds ?: emptyList() } }
        dataToShowMore.value = ShowCaseData(sc, newPage)
    }

    /**
     * With null only recomputes `isRefreshing`. With a value it first stores the local flag.
     */
    private fun updateRefreshingStatus(updateInProgress: Boolean? = null) {
        if (updateInProgress != null) {
            internalUpdateInProgress = updateInProgress
        }
        isRefreshing.value = DataUpdaterService.isRecommendationsInProgress || internalUpdateInProgress
    }

    companion object {

        /**
         * Action and extra keys shared with the code that sends these local broadcasts.
         */
        val SHOW_MORE_RECOMMENDATIONS = "SHOW_MORE_RECOMMENDATIONS"
        val EXTRA_SHOW_MORE_SLUG = "EXTRA_SHOW_MORE_SLUG"
        val EXTRA_SHOW_MORE_PAGE = "EXTRA_SHOW_MORE_PAGE"
        val EXTRA_SHOW_MORE_GENRE = "EXTRA_SHOW_MORE_GENRE"
        val EXTRA_SHOW_MORE_IS_ALBUM = "EXTRA_SHOW_MORE_IS_ALBUM"
        val GIVE_ME_MORE = "GIVE_ME_MORE"
        val EXTRA_PEOPLE_IS_LIKED = "EXTRA_PEOPLE_IS_LIKED"
        val EXTRA_PEOPLE = "EXTRA_PEOPLE"
    }
}
