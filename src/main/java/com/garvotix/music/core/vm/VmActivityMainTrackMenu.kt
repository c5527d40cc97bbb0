/*
 * Backs a track context menu. A local broadcast with action ACTION_SHOW_TRACK_MENU stores the
 * track and its optional parent playlist, then emits the parent type through showTrackMenu. Each
 * click handler first resets showTrackMenu to UNKNOWN and then acts on the stored track, but only
 * once a broadcast has set it. Database and API calls run on the IO dispatcher inside coroutines
 * launched on Main, and results are posted back through SingleLiveEvents. The receiver is
 * registered in init and unregistered in onCleared.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainTrackMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val downloader: Downloader
) : AndroidViewModel(app) {

    /**
     * Replaced on every show-menu broadcast and null when the bundle holds no playlist entry.
     */
    var parentPlaylist: Playlist? = null

    val showTrackMenu = SingleLiveEvent<TrackHolderParentType>()
    val deleteTrackFromPlaylistResultCode = SingleLiveEvent<ApiResultCode>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Launches start on Main, so LiveData values can be assigned directly, and only the
     * withContext blocks leave that thread.
     */
    private val uiScope = CoroutineScope(uiDispatcher)
    /**
     * Set only by the receiver. Every action checks isInitialized, so a call made before the first
     * broadcast does nothing beyond resetting the menu.
     */
    lateinit var track: Track

    private val showTrackMenuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "ACTION_SHOW_TRACK_MENU") {
                val b = intent.getBundleExtra("EXTRA_TRACK_BUNDLE")
                val parentType = b["EXTRA_TRACK_PARENT_TYPE"] as TrackHolderParentType
                track = b["EXTRA_TRACK"] as Track
                // Track and playlist are assigned before the parent type is emitted, so observers
                // of showTrackMenu read the values from this broadcast.
                parentPlaylist = b["EXTRA_TRACK_PARENT_PLAYLIST"] as Playlist?
                showTrackMenu.value = parentType
            }
        }
    }

    init {
        val f = IntentFilter()
        f.addAction("ACTION_SHOW_TRACK_MENU")
        bm.registerReceiver(showTrackMenuReceiver, f)
    }

    override fun onCleared() {
        bm.unregisterReceiver(showTrackMenuReceiver)
    }


    fun likeClick() = uiScope.launch {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        // The menu is reset before this check, so it is reset even when no track has arrived yet.
        if (!::track.isInitialized) return@launch

        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }

        // Toggles the like: an unliked track is liked, and a liked one is unliked by id.
        withContext(bgDispatcher) {

            if (!DB.instance().isTrackLiked(track.id)) {
                DB.instance().likeTrack(track)
            } else {
                DB.instance().unlikeTrack(track.id)
            }
        }
    }

    fun isTrackLiked(): Boolean {
        if (!::track.isInitialized) return false
        val liked = DB.instance().isTrackLiked(track.id)
        return liked
    }


    fun isTrackLoaded(): Boolean {
        if (!::track.isInitialized) return false
        // Counts as loaded if either the database download record or a local file is found.
        val loaded = DB.instance().hasDownload(1, track.id) || track.findLocalFile() != null
        return loaded
    }


    fun cancelMenuClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
    }

    fun shareClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        sharer.share(track)
    }


    fun gotoalbumClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        // When the track carries no album, the album is fetched from the API by the track's
        // integer id.
        track.album?.let {
            navigation.showAlbum(it)
        } ?: gotoAlbumDelayed()
    }

    private fun gotoAlbumDelayed() = uiScope.launch {
        if (!::track.isInitialized) return@launch

        withContext(bgDispatcher) {
            // A null response value skips navigation without any error.
            API.getAlbumFromTrack(track.id_int).value?.let {
                navigation.showAlbum(it)
            }
        }
    }

    fun gotoartistClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        // A track with no peoples does nothing after the menu reset.
        if (track.peoples.isNotEmpty())
            navigation.showArtistFromPlayer(track.peoples)
    }

    fun addtoplaylistClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return
        navigation.showAddToPlaylistMenu(track)
    }

    fun removeFromPlaylistClick(playlist: Playlist) = uiScope.launch {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return@launch

        // This local shadows the field of the same name. The field is written only after the IO
        // call returns, back on Main.
        var deleteTrackFromPlaylistResultCode = ApiResultCode.UNDEFINED
        withContext(bgDispatcher) {
            deleteTrackFromPlaylistResultCode =
                API.removeTrackFromPlaylist(playlist.id, track.id).resultCode
        }
        // The sync starts whatever result code came back.
        LikesAndPlaylistsSyncService.startSync(app)
        this@VmActivityMainTrackMenu.deleteTrackFromPlaylistResultCode.value =
            deleteTrackFromPlaylistResultCode

    }

    fun downloadClick() {
        showTrackMenu.value = TrackHolderParentType.UNKNOWN
        if (!::track.isInitialized) return

        downloader.removeOrDownload(track)
    }

    /**
     * Gives callers a nullable view of the lateinit track instead of an exception when no track
     * has been set.
     */
    fun getInitializedTrack(): Track? {
        if (!::track.isInitialized) return null
        return track
    }


}
