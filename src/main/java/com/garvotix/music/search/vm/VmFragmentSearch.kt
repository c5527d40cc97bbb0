/*
 * Backs the search screen by holding suggestions, a short first search and paged "more" results in
 * LiveData, with network calls on the IO dispatcher and values set on Main. Both search and
 * searchMore take searchMutex, cancel and join the previous searchJob, then launch a new one, so
 * one main or more search runs at a time. The enrichment step polls searchJob.isActive to stop
 * early once that job is cancelled. Three local broadcast receivers, registered in init and
 * unregistered in onCleared, keep networkMode and isAuthorized current, and losing authorization
 * clears all query and result state.
 */
package com.garvotix.music.search.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.SearchResults
import com.garvotix.music.core.data.legacy.entity.SearchSuggest
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.NetworkUtils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * ### VM для [FragmentSearch]
 */
class VmFragmentSearch(
        val app: Application,
        val bm: LocalBroadcastManager,
        val prefs: Prefs,
        val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    /**
     * Page sizes passed as the limit to API.search: the first search asks for 3 items, and each
     * searchMore page asks for 30 starting at its offset.
     */
    companion object {
        private const val kDefaultLoadLimit = 3
        private const val kDefaultLoadMoreLimit = 30
    }

    private val networkUtils: NetworkUtils by inject()

    /**
     * Separate running flags; the suggest and main-search flags are merged into
     * searchIsRunningLive, while the more-search flag feeds searchMoreIsRunningLive alone.
     */
    private var suggestIsRunning = false
    private var searchMainIsRunning = false
    private var searchMoreIsRunning = false

    /**
     * Pairs the suggestion with the text it was requested for, so an observer can compare it with
     * lastSuggestQuery(); the first item is null when the API call threw.
     */
    val searchSuggest = MutableLiveData<Pair<SearchSuggest?, String>?>()
    val searchResults = MutableLiveData<SearchResults?>()
    /**
     * Accumulates every searchMore page for the current query; replaced with an empty instance by
     * search, by searchMore at offset 0, and on logout.
     */
    private var searchMoreResults = SearchResults()
    /**
     * Holds only the latest page; set to null at the start of each searchMore call before the new
     * page arrives.
     */
    val searchMoreNewResults = MutableLiveData<SearchResults?>()
    val searchIsRunningLive = MutableLiveData<Boolean>()
    val searchMoreIsRunningLive = MutableLiveData<Boolean>()
    val networkMode = MutableLiveData<NetworkMode>()
    val isAuthorized = MutableLiveData<Boolean>()

    /**
     * Keeps the last non-UNDEFINED type, so a later searchMore call with the default argument
     * keeps paging in the same category.
     */
    private var contentTypeForSearchMore = DataType.UNDEFINED

    private var lastSuggestQuery = ""
    private var lastSearchQuery = ""
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * The job of the current main or more search; reassigned only while searchMutex is held.
     */
    private var searchJob: Job? = null
    private val searchMutex = Mutex()

    enum class NetworkMode {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED,
        OFFLINE_MODE
    }

    /**
     * Removes the three receivers registered in init, so they no longer reach this ViewModel after
     * it is cleared.
     */
    override fun onCleared() {
        bm.unregisterReceiver(offlineModeReceiver)
        bm.unregisterReceiver(networkStatusReceiver)
        bm.unregisterReceiver(authReceiver)
    }

    private val offlineModeReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            configureNetworkMode()
        }

    }

    private val networkStatusReceiver = object : BroadcastReceiver() {

        override fun onReceive(
                context: Context, intent: Intent
        ) {
            configureNetworkMode()
        }

    }

    private val authReceiver = object : BroadcastReceiver() {

        override fun onReceive(
                context: Context, intent: Intent
        ) {
            if (intent.action == "MESSAGE_AUTH_STATE_CHANGED") {
                val authorized = Auth.isAuth()
                // Sets true only when the value was false, which avoids an extra emission when the
                // user is already marked authorized.
                if (authorized) {
                    if (isAuthorized.value == false)
                        isAuthorized.value = true
                } else {
                    // On logout, the search state is reset and the running job is cancelled under
                    // searchMutex, so a concurrent search or searchMore cannot interleave with the
                    // reset; suggestion state and the flags are cleared afterwards.
                    uiScope.launch {
                        searchMutex.withLock {
                            lastSearchQuery = ""
                            searchMoreResults = SearchResults()
                            searchJob?.cancelAndJoin()
                            searchResults.value = null
                            searchSuggest.value = null
                        }
                        lastSuggestQuery = ""
                        setSuggestIsRunning(false)
                        setSearchMainIsRunning(false)
                        isAuthorized.value = false
                    }
                }

            }
        }

    }

    init {
        // Runs before the receivers are registered, so networkMode has a value before any
        // broadcast arrives.
        configureNetworkMode()
        bm.registerReceiver(offlineModeReceiver, IntentFilter().apply {
            addAction(Prefs.ONLINE_OFFLINE_CHANGED)
        })
        bm.registerReceiver(networkStatusReceiver, IntentFilter().apply {
            addAction("ACTION_CONNECTED")
            addAction("ACTION_DISCONNECTED")
        })
        isAuthorized.value = Auth.isAuth()
        bm.registerReceiver(authReceiver, IntentFilter().apply {
            addAction("MESSAGE_AUTH_STATE_CHANGED")
        })
    }

    /**
     * Not guarded by the mutex, so overlapping calls can each publish their own pair; blank text
     * only clears the running flag and publishes nothing.
     */
    fun getSuggest(text: String) = uiScope.launch {
        lastSuggestQuery = text
        if (text.isBlank()) {
            setSuggestIsRunning(false)
            return@launch
        }
        setSuggestIsRunning(true)
        val result = withContext(bgDispatcher) {
            var suggest: SearchSuggest? = null
            try {
                suggest = API.searchSuggest(text)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            suggest
        }
        searchSuggest.value = Pair(result, text)
        setSuggestIsRunning(false)
    }

    fun search(text: String) = uiScope.launch {
        searchMutex.withLock {
            lastSearchQuery = text
            searchMoreResults = SearchResults()
            // The old job is joined before the new one is assigned, so its enrichment check sees
            // it inactive and it finishes before the new search starts.
            searchJob?.cancelAndJoin()
            searchJob = searchInternal(text)
        }
    }

    /**
     * An API failure leaves searchResult null, which is then published as is; enrichment runs in
     * the same IO block before the value is set.
     */
    private fun searchInternal(text: String) = uiScope.launch {
        setSearchMainIsRunning(true)
        var searchResult: SearchResults? = null
        withContext(bgDispatcher) {
            try {
                searchResult = API.search(text, null, kDefaultLoadLimit, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            searchResult.getFullInfoForSearchResult()
        }
        searchResults.value = searchResult
        setSearchMainIsRunning(false)
    }

    /**
     * Example: searchMore(0, ALBUM) resets the accumulator and stores ALBUM, and a following
     * searchMore(30) fetches the next 30 albums for the same lastSearchQuery.
     */
    fun searchMore(
            offset: Int, contentType: DataType = DataType.UNDEFINED
    ) = uiScope.launch {
        searchMoreNewResults.value = null
        searchMutex.withLock {
            val text = lastSearchQuery
            if (offset == 0)
                searchMoreResults = SearchResults()
            searchJob?.cancelAndJoin()
            if (contentType != DataType.UNDEFINED)
                contentTypeForSearchMore = contentType
            searchJob = searchMoreInternal(text, offset)
        }
    }

    /**
     * The category comes from contentTypeForSearchMore; the page is published first and then
     * appended to the accumulator.
     */
    private fun searchMoreInternal(
            text: String, offset: Int
    ) = uiScope.launch {
        setSearchMoreIsRunning(true)
        var searchResult: SearchResults? = null
        withContext(bgDispatcher) {
            try {
                searchResult = API.search(
                        text,
                        contentTypeForSearchMore.getCategoryName(),
                        kDefaultLoadMoreLimit,
                        offset
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            searchResult.getFullInfoForSearchResult()
        }
        searchMoreNewResults.value = searchResult
        searchMoreResults.add(searchResult)
        setSearchMoreIsRunning(false)
    }

    fun lastSuggestQuery() = lastSuggestQuery
    fun lastSearchQuery() = lastSearchQuery
    private fun setSuggestIsRunning(value: Boolean) {
        suggestIsRunning = value
        configureSearchIsRunning()
    }

    private fun setSearchMainIsRunning(value: Boolean) {
        searchMainIsRunning = value
        configureSearchIsRunning()
    }

    private fun setSearchMoreIsRunning(value: Boolean) {
        searchMoreIsRunning = value
        configureSearchMoreIsRunning()
    }

    /**
     * Example: the suggestion finished but the main search is still loading, giving false || true,
     * so the indicator stays on.
     */
    private fun configureSearchIsRunning() {
        this.searchIsRunningLive.value = suggestIsRunning || searchMainIsRunning
    }

    private fun configureSearchMoreIsRunning() {
        searchMoreIsRunningLive.value = searchMoreIsRunning
    }

    fun playTrack(track: Track) {
        playerHelper.playOneTrack(track)
    }

    /**
     * Any other type maps to null, which is the same category value the first search sends.
     */
    private fun DataType.getCategoryName() = when (this) {
        DataType.TRACK -> "track"
        DataType.ARTIST -> "people"
        DataType.ALBUM -> "album"
        DataType.SELECTION -> "selection"
        else -> null
    }

    /**
     * Fetches details one item at a time: album track ids fall back to an empty list, and
     * selection counts fall back to 0 when a call throws. The return leaves the whole function, so
     * items after a cancellation keep their original fields.
     */
    private fun SearchResults?.getFullInfoForSearchResult() {
        this?.let {
            it.albums?.forEach { album ->
                if (searchJob?.isActive != true)
                    return
                var albumFull: AlbumFull? = null
                try {
                    albumFull = API.getAlbumFull(album.id).value
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                album.trackIds = albumFull?.trackIds ?: emptyList()
            }

            it.selections?.forEach { selection ->
                if (searchJob?.isActive != true)
                    return
                var selectionDetails: Selection? = null
                try {
                    selectionDetails = API.getSelectionDetails(selection.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                selection.tracksCount = selectionDetails?.tracksCount ?: 0
                selection.tracksDuration = selectionDetails?.tracksDuration ?: 0

            }
        }
    }

    /**
     * Returns the accumulator object itself, the same instance that later pages are added to.
     */
    fun getPreviousSearchMoreResults() = searchMoreResults

    /**
     * Loss of connectivity takes precedence: with no connection and the offline preference on, the
     * mode is DISCONNECTED.
     */
    private fun configureNetworkMode() {
        when {
            !networkUtils.isConnected -> networkMode.value = NetworkMode.DISCONNECTED
            prefs.isOffline() -> networkMode.value = NetworkMode.OFFLINE_MODE
            else -> networkMode.value = NetworkMode.CONNECTED
        }
    }
}
