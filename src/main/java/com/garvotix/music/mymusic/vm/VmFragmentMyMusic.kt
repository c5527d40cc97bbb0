/*
 * Loads the My Music lists from the DB into LiveData and keeps them current through local
 * broadcasts. reloadData is the main path: it may start a server sync, reads every list on the IO
 * dispatcher, publishes the lists together on Main, then loads the listening history. The more
 * screen pages through that history with getMoreListenedTracks; clearMoreListenedTracks resets its
 * page counters, job and waiting flag. All coroutines run in uiScope, and onCleared releases the
 * receiver that init registers.
 */
package com.garvotix.music.mymusic.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.PlaylistInfo
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.NetworkUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The user's collection for My Music and its "more" screen: liked tracks, albums, selections and
 * artists, playlists and downloads from the DB (kept in step with the server by
 * LikesAndPlaylistsSyncService), and the listening history ("listen-tracks" showcase) from the
 * API, falling back to the copy DataUpdaterService stores.
 */
class VmFragmentMyMusic(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    private val networkUtils: NetworkUtils by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others; onCleared cancels it,
     * and with it every launch below.
     */
    private val job = SupervisorJob()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    val tracks = MutableLiveData<ArrayList<Track>>()
    val listenedTracks = MutableLiveData<ArrayList<Track>>()
    val loadedTracks = MutableLiveData<ArrayList<Track>>()
    val people = MutableLiveData<ArrayList<People>>()
    val albums = MutableLiveData<ArrayList<AlbumFull>>()
    val playlistInfo = MutableLiveData<ArrayList<PlaylistInfo>>()
    val selections = MutableLiveData<ArrayList<Selection>>()

    /** The listening-history page that arrived last (the more screen appends each one). */
    val listenedTracksMore = MutableLiveData<ArrayList<Track>>()
    val isWaitingListenedTracksMore = MutableLiveData<Boolean>()
    /**
     * True while reloadData reads the DB, and afterwards for as long as the sync service still
     * runs.
     */
    val collectionIsLoading = MutableLiveData<Boolean>()
    /**
     * Private and mutable; callers get read-only views through isWaitingListenedTracks and
     * isAuthorized.
     */
    private val waitingListenedTracks = MutableLiveData<Boolean>()
    private val authorized = MutableLiveData<Boolean>()

    /** The list the more screen shows, chosen by more(). */
    var moreType = DataType.UNDEFINED
        private set

    /**
     * The last page loaded for the more screen and the page count the server reported; 0 means no
     * page is loaded yet.
     */
    private var listenedMorePage = 0
    private var listenedMorePages = 0
    /**
     * Kept so clearMoreListenedTracks can cancel a page request in flight.
     */
    private var listenedMoreJob: Job? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Auth.MESSAGE_AUTH_STATE_CHANGED -> {
                    // After login the reload also syncs with the server; after logout it only
                    // rereads the DB.
                    authorized.value = Auth.isAuth()
                    reloadData(force = Auth.isAuth(), passError = false)
                }
                "LIKES_CHANGED" -> {
                    val step = intent.getSerializableExtra(LikesAndPlaylistsSyncService.EXTRA_SERVICE_STEP)
                    // A START step shows the loading state; any other step means the sync has
                    // moved on, so the lists are reread from the DB.
                    collectionIsLoading.value = step == LikesAndPlaylistsSyncService.ServiceStep.START
                    if (step != LikesAndPlaylistsSyncService.ServiceStep.START) reloadData(force = false, passError = false)
                }
                DataUpdaterService.ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START -> waitingListenedTracks.value = true
                DataUpdaterService.ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END -> {
                    waitingListenedTracks.value = false
                    // The updater has just stored a fresh history, so it is read back from the DB.
                    uiScope.launch { listenedTracks.value = withContext(Dispatchers.IO) { storedListenedTracks() } }
                }
                "ACTION_DOWNLOAD_TRACK", "ACTION_REMOVE_TRACK" ->
                    uiScope.launch { loadedTracks.value = withContext(Dispatchers.IO) { ArrayList(DB.instance().downloadsTracks) } }
                else -> reloadData(force = false, passError = false)
            }
        }
    }

    /**
     * Starting values are set before observers attach, so they see false rather than null; the
     * receiver stays registered until onCleared.
     */
    init {
        authorized.value = Auth.isAuth()
        waitingListenedTracks.value = false
        isWaitingListenedTracksMore.value = false
        collectionIsLoading.value = false
        bm.registerReceiver(receiver, IntentFilter().apply {
            addAction(Auth.MESSAGE_AUTH_STATE_CHANGED)
            addAction("LIKES_CHANGED")
            addAction(LikesAndPlaylistsSyncService.ACTION_PLAYLISTS_UPDATED)
            addAction(DataUpdaterService.ACTION_UPDATER_RECOMMENDATIONS_LISTENED_START)
            addAction(DataUpdaterService.ACTION_UPDATER_RECOMMENDATIONS_LISTENED_END)
            // Adds a like and an unlike action for each kind, eight in all, such as
            // ACTION_LIKE_TRACK and ACTION_UNLIKE_PEOPLE; the receiver's else branch rereads the
            // DB for these and for playlist updates.
            for (kind in listOf("TRACK", "ALBUM", "SELECTION", "PEOPLE")) {
                addAction("ACTION_LIKE_$kind")
                addAction("ACTION_UNLIKE_$kind")
            }
            addAction("ACTION_DOWNLOAD_TRACK")
            addAction("ACTION_REMOVE_TRACK")
        })
    }

    fun isWaitingListenedTracks(): LiveData<Boolean> = waitingListenedTracks

    fun isAuthorized(): LiveData<Boolean> = authorized

    /**
     * Online means there is a network connection and the user's offline mode is off.
     */
    private fun isOnline() = networkUtils.isConnected && !prefs.isOffline()

    /**
     * Shows what the DB holds; force also asks the server for the collection (sync service) and
     * the listening history. passError tells the user when that can't be done offline.
     */
    fun reloadData(force: Boolean, passError: Boolean) {
        // The sync starts only when online and logged in; otherwise passError decides whether the
        // user sees the internet-mode toast.
        if (force) {
            if (isOnline() && Auth.isAuth()) {
                LikesAndPlaylistsSyncService.startSync(app)
            } else if (passError) {
                internetModeUtils.showInternetModeToastIfNeed()
            }
        }
        uiScope.launch {
            collectionIsLoading.value = true
            val db = DB.instance()
            // All DB reads run on IO, and the results are set on Main in one block, so observers
            // see the lists change together.
            withContext(Dispatchers.IO) {
                val tracks = ArrayList(db.likedTracks)
                val people = ArrayList(db.likedPeoples)
                val selections = ArrayList(db.likedSelections)
                val loaded = ArrayList(db.downloadsTracks)
                // Each playlist is paired with its tracks; a null track list becomes an empty one.
                val playlists = db.playlists.mapTo(ArrayList()) { PlaylistInfo(it, ArrayList(db.getTracksFromPlaylist(it.id) ?: emptyList())) }
                // Without fetch, albums the DB doesn't hold in full are left out here;
                // reloadAlbums fetches and adds them.
                val albums = likedAlbums(false)
                withContext(Dispatchers.Main) {
                    this@VmFragmentMyMusic.tracks.value = tracks
                    this@VmFragmentMyMusic.people.value = people
                    this@VmFragmentMyMusic.selections.value = selections
                    loadedTracks.value = loaded
                    playlistInfo.value = playlists
                    this@VmFragmentMyMusic.albums.value = albums
                }
            }
            // Stays true if a sync is still running; the service's next LIKES_CHANGED step clears
            // it in the receiver.
            collectionIsLoading.value = LikesAndPlaylistsSyncService.isSyncing()
            // The history comes from the server only on a forced reload.
            loadListenedTracks(force)
        }
    }

    /** The liked albums in full; with fetch, those the DB lacks in full come from the API. */
    private fun likedAlbums(fetch: Boolean): ArrayList<AlbumFull> {
        val db = DB.instance()
        // Tries the DB's full album first, then the liked entry itself if it is already full, then
        // the API when fetch is set and the app is online, storing the result; an album none of
        // these give is dropped.
        return db.likedAlbums.mapNotNullTo(ArrayList()) { album ->
            db.getAlbumFull(album.id) ?: (album as? AlbumFull)
            ?: if (fetch && isOnline()) API.getAlbumFull(album.id).value?.also { db.addOrUpdateAlbum(it) } else null
        }
    }

    fun reloadAlbums() {
        uiScope.launch { albums.value = withContext(Dispatchers.IO) { likedAlbums(true) } }
    }

    private fun storedListenedTracks(): ArrayList<Track> {
        val db = DB.instance()
        // Takes the stored showcases in their saved sc_order and picks the one with the history
        // slug; no match gives an empty list.
        return db.getShowCasesByIds(db.getOrder("sc_order")).firstOrNull { it.slug == LISTENED_SLUG }?.tracks ?: ArrayList()
    }

    private suspend fun loadListenedTracks(fromServer: Boolean) {
        waitingListenedTracks.value = true
        listenedTracks.value = withContext(Dispatchers.IO) {
            // Asks for page 1 from the server only when a server load was requested and is
            // possible; a null page or null tracks falls back to the stored copy.
            val page = if (fromServer && isOnline() && Auth.isAuth()) API.getRecommendationsPage(LISTENED_SLUG, 1).value else null
            page?.tracks ?: storedListenedTracks()
        }
        waitingListenedTracks.value = false
    }

    fun more(type: DataType) {
        moreType = type
    }

    /**
     * Starts the listening history of the more screen over from its first page; cancelLoading also
     * drops a page still on its way.
     */
    fun clearMoreListenedTracks(cancelLoading: Boolean) {
        // A cancelled job never reaches its own reset of the waiting flag, so the flag is cleared
        // here.
        if (cancelLoading) {
            listenedMoreJob?.cancel()
            isWaitingListenedTracksMore.value = false
        }
        listenedMorePage = 0
        listenedMorePages = 0
        listenedTracksMore.value = ArrayList()
    }

    /** Asks for the next page of the listening history, unless one is loading or all are in. */
    fun getMoreListenedTracks() {
        // With page 3 of 3 loaded the call returns; at page 0 it always goes on, since the page
        // count is not known yet.
        if (isWaitingListenedTracksMore.value == true) return
        if (listenedMorePage > 0 && listenedMorePage >= listenedMorePages) return
        isWaitingListenedTracksMore.value = true
        listenedMoreJob = uiScope.launch {
            val page = listenedMorePage + 1
            val showCase: ShowCase? = withContext(Dispatchers.IO) {
                if (isOnline()) API.getRecommendationsPage(LISTENED_SLUG, page).value else null
            }
            // A failed page after the first changes nothing, so the next call retries the same
            // page.
            if (showCase != null) {
                listenedMorePage = page
                listenedMorePages = showCase.pages
                listenedTracksMore.value = showCase.tracks
            } else if (page == 1) {
                // Offline: the stored history stands for the whole list.
                listenedMorePage = 1
                // With 1 of 1 pages, later calls stop at the guard above.
                listenedMorePages = 1
                listenedTracksMore.value = withContext(Dispatchers.IO) { storedListenedTracks() }
            }
            isWaitingListenedTracksMore.value = false
        }
    }

    override fun onCleared() {
        // Unregisters the receiver registered in init and cancels every coroutine, including a
        // pending more page.
        bm.unregisterReceiver(receiver)
        job.cancel()
    }

    companion object {
        private const val LISTENED_SLUG = "listen-tracks"
    }
}
