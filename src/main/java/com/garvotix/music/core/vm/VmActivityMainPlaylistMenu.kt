/*
 * Drives a playlist context menu. A local broadcast carrying a playlist starts a background
 * database lookup of its tracks, and the result is rebroadcast under ACTION_GET_PLAYLIST_INFO.
 * When that broadcast comes back, the playlist and tracks are stored in playlistInfo and the menu
 * is shown. The menu actions hide the menu and work on the stored playlist; delete and rename call
 * the API off the main thread and report their codes through single-fire events. Both receivers
 * are registered in init and unregistered in onCleared.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.PlaylistInfo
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPlaylistMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val downloader: Downloader
) : AndroidViewModel(app) {
    /**
     * Null when the triggering broadcast carried no playlist or no info has arrived yet; the
     * actions and getPlaylistTitle then do nothing or fall back.
     */
    var playlistInfo: PlaylistInfo? = null
        private set
    val showPlaylistMenu = SingleLiveEvent<Boolean>()
    val deletePlaylistResult = SingleLiveEvent<ApiResultCode>()
    val renamePlaylistResult = SingleLiveEvent<ApiResultCode>()
    /**
     * Message from the last rename response, or empty when the API gave none; read through
     * renameResultMessage once renamePlaylistResult fires.
     */
    private var renamePlaylistMessage = ""
    internal val bgDispatcher = Dispatchers.IO
    /**
     * Coroutines start on the main thread so SingleLiveEvent values can be set directly after the
     * IO work.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    companion object {
        const val ACTION_GET_PLAYLIST_INFO = "ACTION_GET_PLAYLIST_INFO"
        const val EXTRA_TRACKS = "EXTRA_TRACKS"
        const val EXTRA_PLAYLISTINFO_BUNDLE = "EXTRA_PLAYLISTINFO_BUNDLE"
    }

    private val showPlaylistMenuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_PLAYLIST_MENU" -> {
                    // The playlist extra may be absent, in which case loadDataAndShow shows the
                    // menu without info.
                    val playlist = intent.getParcelableExtra<Playlist>("EXTRA_PLAYLIST")
                    loadDataAndShow(playlist)
                }
            }
        }
    }

    private val getPlaylistReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getBundleExtra(
                EXTRA_PLAYLISTINFO_BUNDLE
            ).let {
                val playlist: Playlist? = it.getParcelable("EXTRA_PLAYLIST")
                if (playlist != null) {
                    val tracksTmp = it.getParcelableArrayList<Track>(EXTRA_TRACKS)
                    // The track list is null when the bundle has no EXTRA_TRACKS entry.
                    playlistInfo = PlaylistInfo(playlist, tracksTmp)
                } else playlistInfo = null
            }
            // The menu is shown even when playlistInfo was just cleared.
            showPlaylistMenu.value = true
        }
    }

    init {
        IntentFilter().apply {
            addAction("ACTION_SHOW_PLAYLIST_MENU")
            bm.registerReceiver(showPlaylistMenuReceiver, this)
        }

        IntentFilter().apply {
            addAction(ACTION_GET_PLAYLIST_INFO)
            bm.registerReceiver(getPlaylistReceiver, this)
        }

    }

    override fun onCleared() {
        bm.unregisterReceiver(showPlaylistMenuReceiver)
        bm.unregisterReceiver(getPlaylistReceiver)
    }

    fun shuffleClick() {
        showPlaylistMenu.value = false
        // The shuffle preference is written before the null check, so it stays set even when no
        // playlist is stored.
        prefs.shuffle = true
        val playlist = playlistInfo?.playlist ?: return
        navigation.playPlaylist(playlist.id)
    }

    fun showMenuClick() {
        showPlaylistMenu.value = true
    }

    fun downloadMenuClick() {
        showPlaylistMenu.value = false
    }

    fun deletePlaylist() {
        showPlaylistMenu.value = false
        var result: ApiResultCode = ApiResultCode.UNDEFINED
        // A null playlistInfo falls through to the apply branch and reports UNDEFINED. Info
        // without a playlist id reports UNDEFINED through the inner return. Otherwise the API code
        // is reported.
        playlistInfo?.run {
            val id = playlist?.id ?: run {
                deletePlaylistResult.value = result
                return
            }
            uiScope.launch {
                withContext(bgDispatcher) {
                    API.deletePlaylist(id).apply {
                        result = resultCode
                    }
                }
                // Sync starts whatever the delete result code is, unlike rename, which syncs only
                // on SUCCESS.
                LikesAndPlaylistsSyncService.startSync(app)
                deletePlaylistResult.value = result
            }
        } ?: apply {
            deletePlaylistResult.value = result
        }
    }

    /**
     * Returns the Job so a caller can wait for or cancel the rename.
     */
    fun renamePlaylist(newName: String): Job {
        return uiScope.launch {
            showPlaylistMenu.value = false
            // Without a stored playlist id the coroutine ends and no result event is posted.
            val id = playlistInfo?.playlist?.id ?: return@launch
            val result = withContext(bgDispatcher) {
                API.editPlaylist(id, newName, false)
            }
            if (result.resultCode == ApiResultCode.SUCCESS) {
                LikesAndPlaylistsSyncService.startSync(app)
            }
            // The message is stored before the code is posted, so an observer reading
            // renameResultMessage sees the message that matches the code.
            renamePlaylistMessage = result.message ?: ""
            renamePlaylistResult.value = result.resultCode
        }
    }

    /**
     * Requests playlist data for passed Playlist, when data is ready, sends broadcast ACTION_GET_PLAYLIST_INFO with info object stored in intent
     */
    private fun loadDataAndShow(forPlaylist: Playlist?) {
        // A null playlist skips the database lookup and broadcast round trip and shows an empty
        // menu at once.
        if (forPlaylist == null) {
            playlistInfo = null
            showPlaylistMenu.value = true
            return
        }
        uiScope.launch {
            val tracks = withContext(bgDispatcher) {
                DB.instance().getTracksFromPlaylist(forPlaylist.id)
            } ?: emptyList()
            val bundle = Bundle().apply {
                putParcelable("EXTRA_PLAYLIST", forPlaylist)
                // The tracks are copied into an ArrayList because Bundle stores parcelable lists
                // only as ArrayList.
                putParcelableArrayList(EXTRA_TRACKS, ArrayList<Track>(tracks))
            }
            val intent = Intent(ACTION_GET_PLAYLIST_INFO)
            intent.putExtra(EXTRA_PLAYLISTINFO_BUNDLE, bundle)
            // Picked up by getPlaylistReceiver in this same view model, which stores the info and
            // shows the menu.
            bm.sendBroadcast(intent)
        }
    }

    fun getPlaylistTitle(): String {
        // Returns an empty string when no playlist is stored.
        return playlistInfo?.playlist?.title ?: ""
    }

    fun hideMenu() {
        showPlaylistMenu.value = false
    }

    fun renameResultMessage(): String {
        return renamePlaylistMessage
    }

}
