/*
 * Loads one playlist and its tracks for a fragment, trying the local database first and falling
 * back to the API, and publishes the result and a loading state through LiveData. All database and
 * network work runs on the IO dispatcher, while LiveData updates happen on the main dispatcher.
 * The playing and menu actions read the playlist and tracks that loadData stored, so they act on
 * whatever it last published.
 */
package com.garvotix.music.playlist.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentPlaylist(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerController: PlayerController,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines start on the main thread so LiveData can be set directly with value instead of
     * postValue.
     */
    private val uiScope = CoroutineScope(uiDispatcher)

    enum class State {
        LOADING, ERROR, READY
    }

    val playlist = MutableLiveData<Playlist>()
    val tracks = MutableLiveData<List<Track>>()
    val state = MutableLiveData<State>()

    /**
     * Observers see LOADING and an empty list before any load has run.
     */
    init {
        state.value = State.LOADING
        tracks.value = listOf()
    }

    fun loadData(playlistId: Int) = uiScope.launch {
        state.value = State.LOADING

        // A cached playlist wins. Otherwise all playlists are fetched and cached, and the one with
        // the matching id is picked, so an unknown id or a network failure both give null.
        val item = withContext(bgDispatcher) {
            val p = DB.instance().getPlaylistsById(playlistId)

            if (p != null) {
                return@withContext p
            }

            try {
                val items = API.getPlaylists()
                DB.instance().addOrUpdatePlaylists(items)
                return@withContext items.firstOrNull { item -> item.id == playlistId }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return@withContext null
            }
        }

        if (item == null) {
            state.value = State.ERROR
            return@launch
        }

        // Example: a playlist whose count is 5 but with an empty cached list is rejected below and
        // goes on to the API.
        val trackList = withContext(bgDispatcher) {
            DB.instance().getTracksFromPlaylist(playlistId)
        }

        // An empty track list is only accepted when the playlist itself has no tracks
        if (trackList != null && (item.tracks == 0 || (item.tracks != 0 && trackList.isNotEmpty()))) {
            playlist.value = item
            tracks.value = trackList
            state.value = State.READY
            return@launch
        }

        // Only a non-empty response is written back, so an empty or failed fetch leaves the
        // database untouched.
        val apiTrackList = withContext(bgDispatcher) {
            try {
                val t = API.getTrackList(playlistId)

                if (t != null && t.isNotEmpty()) {
                    DB.instance().setTracksToPlaylist(playlistId, t)
                }

                return@withContext t
            } catch (ex: Exception) {
                ex.printStackTrace()
                return@withContext null
            }
        }

        // The same acceptance rule as for cached tracks; a null list from an exception always ends
        // in ERROR.
        if (apiTrackList != null && (item.tracks == 0 || (item.tracks != 0 && apiTrackList.isNotEmpty()))) {
            playlist.value = item
            tracks.value = apiTrackList
            state.value = State.READY
        } else {
            state.value = State.ERROR
        }
    }

    fun showMenuClick() {
        navigation.showPlaylistMenu(playlist = playlist.value)
    }

    fun play(track: Track) {
        // Falls back to index 0 when the track is not in the list; with duplicate ids the last
        // match wins.
        var trackPosition: Int = 0
        tracks.value?.forEachIndexed { index, t -> if (t.id == track.id) trackPosition = index }

        playerHelper.playPlaylist(playlist.value!!, tracks.value!!, trackPosition)
    }

    /**
     * Does nothing while the track list is empty.
     */
    fun playPlaylist() {
        tracks.value?.firstOrNull()?.let {
            play(it)
        }
    }
}
