/*
 * Drives the main activity's navigation by holding which screen and which activity to show as
 * LiveData that the UI observes. It also turns local broadcasts into those values or into
 * playback. The init block picks the first activity and screen, then registers the receivers on
 * the injected LocalBroadcastManager, and onCleared unregisters them. A play request is read from
 * the database on a background dispatcher, fetched from the API when nothing usable is cached for
 * albums and selections, and then handed to PlayerHelper from the main thread. Each collection
 * starts playing from track index 0.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.AutoAuthAndStatusService
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.StatSenderService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class VmActivityMain(
        app: Application,
        val bm: LocalBroadcastManager,
        val playerHelper: PlayerHelper
) : AndroidViewModel(app), KoinComponent {

    /**
     * Backing value for currentScreen; only this class writes it, and clearCurrentScreen may set
     * it to null.
     */
    private val _currentScreen = MutableLiveData<Screen>()
    val currentScreen: LiveData<Screen>
        get() = _currentScreen

    private val _startActivity = SingleLiveEvent<ActivityToShow>()
    val startActivity: LiveData<ActivityToShow>
        get() = _startActivity

    private val _searchOnBackPressed = SingleLiveEvent<Boolean>()
    val searchOnBackPressed: LiveData<Boolean>
        get() = _searchOnBackPressed

    /**
     * Defaults to the recommendations menu item.
     */
    var navigationItemIdBeforeSearch = R.id.nav_recommendations
    /**
     * Dispatcher for database and network reads in the play helpers; the main-thread work stays on
     * uiScope.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val prefs by inject<Prefs>()
    private val networkUtils by inject<NetworkUtils>()

    /**
     * Registered only when no cached catalog data exists at start. On the first updater-finished
     * broadcast it unregisters itself and rechecks the database, so the splash screen is replaced
     * by the catalog or by the no-internet screen.
     */
    private val receiverDataUpdate = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bm.unregisterReceiver(this)
            if (checkData())
                _currentScreen.value = Screen.CATALOG
            else
                _currentScreen.value = Screen.NO_INTERNET
        }
    }

    /**
     * Its filter holds four actions, but only ACTION_SHOW_AUTH changes state here; the others
     * arrive and produce no change.
     */
    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "ACTION_SHOW_AUTH")
                _startActivity.value = ActivityToShow.AUTH
        }
    }

    private val receiverShowFragment = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_SELECT_GENRES" -> {
                    // A logged-in user is sent to genre selection. Otherwise the call goes to Auth
                    // instead of opening any activity.
                    if (Auth.isAuth()) {
                        _startActivity.value = ActivityToShow.SELECT_GENRES
                    } else
                        Auth.performActionForAllowPreferences()
                }
                "ACTION_SEARCH_ON_BACK_PRESSED" ->
                    _searchOnBackPressed.value = true
            }
        }
    }

    private val playCollectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_PLAY_ALBUM" -> {
                    // -1 marks a missing extra, so an intent without an album id is ignored.
                    val albumId = intent.getIntExtra("EXTRA_PLAY_ALBUM_ID", -1)
                    if (albumId != -1)
                        playAlbum(albumId)
                }
                "ACTION_PLAY_SELECTION" -> {
                    // A parcelled Selection is used directly and skips the database lookup.
                    // Without it, the id extra defaults to 0 and is still looked up.
                    val selection = intent.getParcelableExtra<Selection>("EXTRA_PLAY_SELECTION")
                    if (selection != null)
                        playSelection(selection)
                    else {
                        val selectionId = intent.getIntExtra("EXTRA_PLAY_SELECTION_ID", 0)
                        playSelection(selectionId)
                    }
                }
                "ACTION_PLAY_PLAYLIST" -> {
                    // Uses the same -1 rule as albums: no id, no playback.
                    val playlistId = intent.getIntExtra("EXTRA_PLAY_PLAYLIST_ID", -1)
                    if (playlistId != -1)
                        playPlaylist(playlistId)
                }
            }
        }
    }

    /**
     * Any broadcast that matches its filter opens the bonus activity; the action is not checked.
     */
    private val beeline4gBonusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            _startActivity.value = ActivityToShow.BONUS
        }
    }

    /**
     * Returns true on every path. Leaving the no-internet screen needs a connection: if the screen
     * is NO_INTERNET and networkUtils reports no connection, a request for CATALOG leaves
     * NO_INTERNET in place. From any other screen the request is applied without a check.
     */
    fun onNavigation(screen: Screen): Boolean {
        if (_currentScreen.value != Screen.NO_INTERNET || networkUtils.isConnected) {
            _currentScreen.value = screen
            return true
        } else {
            _currentScreen.value = Screen.NO_INTERNET
            return true
        }
    }

    init {
        // Onboarding takes priority until prefs record it as passed; otherwise NONE is posted so
        // observers still receive a value.
        if (!prefs.getOnboardingPassed()) {
            _startActivity.value = ActivityToShow.ONBOARDING
        } else
            _startActivity.value = ActivityToShow.NONE

        // With cached content the catalog shows at once. Otherwise the splash screen stays until
        // the updater broadcasts its end.
        if (checkData())
            _currentScreen.value = Screen.CATALOG
        else {
            bm.registerReceiver(receiverDataUpdate, IntentFilter("ACTION_UPDATER_END"))
            _currentScreen.value = Screen.SPLASH
        }

        var flt = IntentFilter().apply {
            addAction("ACTION_SHOW_AUTH")
            addAction("ACTION_TRY_HE_AUTH")
            addAction("ACTION_SHOW_SUBPAUSED")
            addAction("ACTION_SHOW_SUBSTOPPED")
        }
        bm.registerReceiver(authReceiver, flt)

        flt = IntentFilter().apply {
            addAction("ACTION_SHOW_SELECT_GENRES")
            addAction("ACTION_SHOW_SEARCH_MORE")
            addAction("ACTION_SEARCH_ON_BACK_PRESSED")
        }
        bm.registerReceiver(receiverShowFragment, flt)

        flt = IntentFilter()
        flt.addAction("ACTION_PLAY_ALBUM")
        flt.addAction("ACTION_PLAY_SELECTION")
        flt.addAction("ACTION_PLAY_PLAYLIST")
        bm.registerReceiver(playCollectionReceiver, flt)

        // The bonus receiver is registered only when the build's company constant is that exact
        // enum value.
        if (BuildConfig.COMPANY === CompanyName.BEELINE) {
            flt = IntentFilter()
            flt.addAction("ACTION_SHOW_4G_BONUS")
            bm.registerReceiver(beeline4gBonusReceiver, flt)
        }
    }

    override fun onCleared() {
        bm.unregisterReceiver(receiverDataUpdate)
        bm.unregisterReceiver(authReceiver)
        bm.unregisterReceiver(receiverShowFragment)
        bm.unregisterReceiver(playCollectionReceiver)
        bm.unregisterReceiver(beeline4gBonusReceiver)
    }

    /**
     * Starts every background service each time it is called, so repeated resumes repeat the auth
     * check, data update, both syncs and stats sending.
     */
    fun resume() {
        AutoAuthAndStatusService.run()
        DataUpdaterService.startUpdate(getApplication())
        SyncService.startSync(getApplication())
        LikesAndPlaylistsSyncService.startSync(getApplication())
        StatSenderService.run()
    }

    // True when any catalog section already has cached content in the database
    private fun checkData(): Boolean {
        return DB.instance().countOrder("sc_order") > 0 || DB.instance().countOrder("sw_bnews_order") > 0 || DB.instance().countOrder("categories_order") > 0 || DB.instance().countOrder("sw_order") > 0
    }

    /**
     * Cached data is preferred only when the album has at least one track. A cached album with an
     * empty track list still goes to the API.
     */
    private fun playAlbum(albumId: Int) = uiScope.launch {
        val result = withContext(bgDispatcher) {
            var album: AlbumFull? = DB.instance().getAlbumFull(albumId)
            if (album != null && !(album.tracks.isNullOrEmpty())) {
                album
            } else {
                API.getAlbumFull(albumId).value
            }
        }
        // A null result or an album without tracks ends without playback.
        result?.let {
            if (!it.tracks.isNullOrEmpty())
                playerHelper.playAlbum(it, it.tracks!!, 0)
        }
    }

    private fun playSelection(selectionId: Int) = uiScope.launch {
        val result = withContext(bgDispatcher) {
            var selection: Selection? = DB.instance().getSelectionById(selectionId)
            if (selection != null && !selection.tracks.isNullOrEmpty()) {
                selection
            } else {
                // Network failure is logged and becomes null, which the overload below treats as
                // nothing to play.
                try {
                    API.getSelectionDetails(selectionId)
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
            }
        }
        // Hands off to the nullable overload, which launches its own main-thread coroutine for the
        // null and track checks.
        playSelection(result)
    }

    private fun playSelection(selection: Selection?) = uiScope.launch {
        if (selection != null && !selection.tracks.isNullOrEmpty())
            playerHelper.playSelection(selection, selection.tracks!!, 0)
    }

    /**
     * Playlist and tracks come from two separate background reads, one after the other, with no
     * network fallback. Both must be present and the track list non-empty to play.
     */
    private fun playPlaylist(playlistId: Int) = uiScope.launch {
        val playlist = withContext(bgDispatcher) { DB.instance().getPlaylistsById(playlistId) }
        val tracks = withContext(bgDispatcher) { DB.instance().getTracksFromPlaylist(playlistId) }
        if (playlist != null && !tracks.isNullOrEmpty())
            playerHelper.playPlaylist(playlist, tracks, 0)
    }

    /**
     * Posts null so observers see no current screen until the next navigation sets one.
     */
    fun clearCurrentScreen() {
        _currentScreen.value = null
    }

    enum class Screen {
        SPLASH, NO_INTERNET, CATALOG, RECOMMENDATIONS, MY_MUSIC
    }

    enum class ActivityToShow {
        NONE, AUTH, SELECT_GENRES, ONBOARDING, BONUS
    }

    /**
     * Fire-and-forget call on the IO scope; the returned Job lets a caller wait or cancel, and the
     * response is not used.
     */
    fun notificationOpened(pushId: String): Job = ioScope.launch {
        API.openMsg(pushId)
    }
}
