/*
 * Loads an album and its tracks for display, first from the local database and then from the API,
 * and publishes them with a LOADING, ERROR or READY state through LiveData. It starts playback
 * through PlayerHelper. A local broadcast receiver, registered in init and removed in onCleared,
 * sets updateLike on album like or unlike actions. likeClick goes the other way and broadcasts the
 * current album.
 */
package com.garvotix.music.album.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentAlbum(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerController: PlayerController,
    val playerHelper: PlayerHelper
) :
    AndroidViewModel(app) {

    enum class State { LOADING, ERROR, READY }

    /**
     * Id of the last track requested through playTrack, so a repeated request for the same id is
     * ignored; 0 until the first accepted request.
     */
    private var trackToPlay = 0
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    val albumFull = MutableLiveData<AlbumFull>()
    val tracks = MutableLiveData<List<Track>>()
    val state = MutableLiveData<State>()
    val updateLike = MutableLiveData<Boolean>()

    val focusedTrackId = SingleLiveEvent<Int>()

    private val likeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateLike.value = true
        }
    }

    init {
        state.value = State.LOADING
        // Tracks start as an empty list rather than null, so playTrack and playAlbum do nothing
        // before data arrives.
        tracks.value = listOf()

        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_LIKE_ALBUM")
        intentFilter.addAction("ACTION_UNLIKE_ALBUM")
        bm.registerReceiver(likeReceiver, intentFilter)
    }

    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(likeReceiver)
    }

    fun loadData(albumId: Int) = uiScope.launch {

        // Tracks are read from the database only if the album row exists, and the database result
        // is used only when that track list is non-empty.
        state.value = State.LOADING
        // Fetch data from DB
        val aFull = withContext(bgDispatcher) { DB.instance().getAlbumFull(albumId) }
        val ts = if (aFull == null) null else withContext(bgDispatcher) {
            DB.instance().getTracksFromAlbum(
                albumId
            )
        }
        if (aFull != null && ts != null && !ts.isNullOrEmpty()
        ) {
            albumFull.value = aFull
            tracks.value = ts
            state.value = State.READY
            return@launch
        }

        // Try to fetch data from the API
        val aFullApi = withContext(bgDispatcher) { try { API.getAlbumFull(albumId).value } catch (e: Exception) { null } }
        // API failures are caught and turned into null, so either failure falls through to ERROR;
        // an API album is accepted even with an empty non-null track list.
        if (aFullApi != null && aFullApi.tracks != null) {
            albumFull.value = aFullApi
            tracks.value = aFullApi.tracks
            state.value = State.READY
            return@launch
        }

        // Make the viewModel's state to error in case both had failed
        state.value = State.ERROR
    }

    /**
     * Queries the database on the calling thread; returns false while no album is loaded.
     */
    fun isCurrentAlbumLiked() =
        albumFull.value?.let { DB.instance().isAlbumLiked(it.id) } ?: false

    fun likeClick() {
        val intentBundle = Bundle()
        // The album, null if none is loaded yet, is wrapped in a Bundle under EXTRA_ALBUM_BUNDLE,
        // which receivers must unwrap.
        intentBundle.putParcelable("EXTRA_ALBUM", albumFull.value)
        val intent = Intent(VmActivityMainAlbumMenu.ACTION_ALBUM_LIKE_CLICKED)
        intent.putExtra("EXTRA_ALBUM_BUNDLE", intentBundle)
        bm.sendBroadcast(intent)
    }

    fun play(track: Track) {
        var offset = 0

        tracks.value?.let {
            // The offset is the index of the last match, or 0 if the id is absent; for ids [5, 8,
            // 8] and track 8 it is 2.
            for (i in 0 until it.size) {
                if (it[i].id == track.id) {
                    offset = i
                }
            }
        }

        // Requires albumFull and tracks to be set, or the !! operators throw.
        playerHelper.playAlbum(
            albumFull.value!!,
            tracks.value!!,
            offset
        )
    }

    fun playTrack(trackId: Int) {
        if (trackToPlay == trackId) {
            return
        }

        if (trackId <= 0) {
            return
        }

        if (tracks.value.isNullOrEmpty()) {
            return
        }

        // The id is stored before the lookup, so an id not found in the list still blocks later
        // identical requests.
        trackToPlay = trackId
        tracks.value?.find { it.id == trackToPlay }?.let {
            play(it)
            focusedTrackId.value = it.id
        }
    }

    fun playAlbum() {
        // Starts from the first track; an empty or null list does nothing.
        tracks.value?.firstOrNull()?.let {
            play(it)
        }
    }

}
