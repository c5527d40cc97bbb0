/*
 * A ViewModel that opens an add-to-playlist menu when a local broadcast brings a track, then adds
 * that track to an existing or newly created playlist through the API. The receiver is registered
 * on construction and unregistered in onCleared. It stores the track and sets
 * showAddToPlaylistMenu. Both add methods launch on the main scope, make the API calls on the IO
 * dispatcher, start both sync services and then post a code to addTrackToPlaylistResult. A
 * broadcast must have set track first; otherwise they post UNDEFINED.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable

import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainAddToPlaylistMenu(val app: Application,
                                 val bm: LocalBroadcastManager, 
                                 val prefs: Prefs,
                                 val sharer: Sharer,
                                 val navigation: Navigation) : AndroidViewModel(app) {

    val showAddToPlaylistMenu = SingleLiveEvent<Boolean>()

    /**
     * Set only by the receiver. Both add methods check isInitialized before reading it, because
     * reading an unset lateinit throws.
     */
    lateinit var track: Track
    /**
     * Holds the playlist the track was last sent to: either the chosen playlist or a Playlist
     * built from the new id and name.
     */
    var parentPlaylist: Playlist? = null

    val addTrackToPlaylistResult = SingleLiveEvent<ApiResultCode>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    /**
     * Both add methods run their API calls on this dispatcher, off the main thread.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Both add methods launch here, so the LiveData assignments after withContext run back on the
     * main thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    // Must be created before the init block registers it
    private var showAddToPlaylistMenuReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Overwrites any earlier track, so the menu always acts on the track from the most
            // recent broadcast.
            track = intent.getParcelableExtra<Parcelable>("EXTRA_TRACK") as Track
            showAddToPlaylistMenu.value = true
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction("ACTION_SHOW_ADDTOPLAYLIST_MENU")
        bm.registerReceiver(showAddToPlaylistMenuReceiver, filter)
    }

    override fun onCleared() {
        bm.unregisterReceiver(showAddToPlaylistMenuReceiver)
    }

    fun cancelMenuClick() {
        showAddToPlaylistMenu.value = false
    }

    fun getPlaylists() : List<Playlist> {
        val db = DB.instance()
        return db.getPlaylists()
    }

    fun addTrackToPlaylist(playlist: Playlist) = uiScope.launch {
        // Posts UNDEFINED instead of touching an unset track when no broadcast has arrived yet.
        if (!::track.isInitialized) {
            addTrackToPlaylistResult.value = ApiResultCode.UNDEFINED
            return@launch
        }
        parentPlaylist = playlist
        var resultCode = ApiResultCode.UNDEFINED
        withContext(bgDispatcher) {
            val result = API.addTracksToPlaylist(playlist.id, track.id)
            if (result.resultCode == ApiResultCode.SUCCESS) {
                // A successful call returns a list of Ints, and a non-empty list is reported as
                // failure. For example, [7] gives UNKNOWN_ERROR and [] gives SUCCESS.
                val respTracks = result.value as ArrayList<Int>
                resultCode =
                        if (respTracks.isNotEmpty())
                            ApiResultCode.UNKNOWN_ERROR
                        else
                            result.resultCode
            } else {
                resultCode = result.resultCode
            }
        }
        // Both syncs start whatever the result, including the failure codes.
        LikesAndPlaylistsSyncService.startSync(app)
        SyncService.startSync(app)

        addTrackToPlaylistResult.value = resultCode
    }

    fun addToNewPlaylist(name: String) = uiScope.launch {
        if (!::track.isInitialized) {
            addTrackToPlaylistResult.value = ApiResultCode.UNDEFINED
            return@launch
        }
        var resultCode = ApiResultCode.UNDEFINED
        withContext(bgDispatcher) {
            val result = API.createPlaylist(name, false)
            resultCode = result.resultCode

            if (resultCode == ApiResultCode.SUCCESS) {  
                // On success the value is the id of the new playlist, which the add call below
                // uses.
                val newPlaylistId = result.value as Int
                // Counted as soon as creation succeeds, even if adding the track afterwards fails.
                Analytics.incrementPlaylistCount()
                parentPlaylist = Playlist(newPlaylistId, name)

                // This inner result shadows the result from createPlaylist.
                val result = API.addTracksToPlaylist(newPlaylistId, track.id)
                resultCode = result.resultCode
                if (result.resultCode == ApiResultCode.SUCCESS) {                    
                    val respTracks = result.value as ArrayList<Int>
                    resultCode =
                            if (respTracks.isNotEmpty())
                                ApiResultCode.UNKNOWN_ERROR
                            else
                                result.resultCode
                } else {
                    resultCode = result.resultCode
                }
            }
        }

        // Reached with SUCCESS only when both creation and the track add succeeded.
        if (resultCode == ApiResultCode.SUCCESS) {
            Analytics.Functional.playlistCreated(name)
        }

        LikesAndPlaylistsSyncService.startSync(app)
        SyncService.startSync(app)

        // Posted on the main thread after the syncs start. It carries either the createPlaylist
        // failure code or the outcome of the add.
        addTrackToPlaylistResult.value = resultCode
    }

}
