/*
 * Holds the state of one selection screen. loadData reads the selection from the local database on
 * the IO dispatcher; if it is missing or has no tracks, it falls back to the API, then publishes
 * selection, tracks and a LOADING, READY or ERROR state on the main thread. A local broadcast
 * receiver is registered at construction and unregistered in onCleared. The playback methods pass
 * the loaded selection and track list to playerHelper, so they need loadData to have succeeded
 * first.
 */
package com.garvotix.music.selection.vm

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
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentSelection(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerHelper: PlayerHelper,
    val playerController: PlayerController
) : AndroidViewModel(app) {

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    val selection = MutableLiveData<Selection>()
    val tracks = MutableLiveData<List<Track>>()
    val state = MutableLiveData<VmFragmentSelection.State>()
    val updateLike = MutableLiveData<Boolean>()

    /**
     * Last track id requested from a notification, kept so that a repeated request for the same id
     * is ignored; it starts at 0, which the trackId > 0 check never lets through.
     */
    private var trackToPlayFromNotification = 0

    private val likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only signals that a like or unlike happened, since the intent contents are not read;
            // the actual liked flag comes from isCurrentSelectionLiked.
            updateLike.value = true
        }
    }

    init {
        // Observers see LOADING and an empty list before loadData has produced anything.
        state.value = State.LOADING
        tracks.value = emptyList()
        val filter = IntentFilter()
        filter.addAction("ACTION_LIKE_SELECTION")
        filter.addAction("ACTION_UNLIKE_SELECTION")
        bm.registerReceiver(likeReceiver, filter)
    }

    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(likeReceiver)
    }

    fun loadData(selectionId: Int) = uiScope.launch {
        state.value = State.LOADING
        // The database read runs off the main thread, but the LiveData writes after it run back on
        // the main thread, as setting value requires.
        val dbSelection = withContext(bgDispatcher) { DB.instance().getSelectionById(selectionId) }
        val dbTracks = dbSelection?.tracks

        if (dbSelection != null && dbTracks?.isNotEmpty() == true) {
            selection.value = dbSelection
            tracks.value = dbTracks
            state.value = State.READY
        } else {
            // The local copy has no tracks, so fetch the selection from the API
            val apiSelection: Selection? = withContext(bgDispatcher) {
                try {
                    API.getSelectionDetails(selectionId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            val apiTracks = apiSelection?.tracks
            if (apiSelection != null && apiTracks?.isNotEmpty() == true) {
                selection.value = apiSelection
                tracks.value = apiTracks
                state.value = State.READY
            } else {
                state.value = State.ERROR
            }
        }
    }

    fun isCurrentSelectionLiked(): Boolean {
        return if (selection.value != null) {
            // The database query runs synchronously on the calling thread.
            DB.instance().isSelectionLiked(selection.value!!.id)
        } else {
            false
        }
    }

    fun likeClick() {
        // The current selection is wrapped in a Bundle for whichever receiver handles the click;
        // this view model only learns of a result through likeReceiver.
        val intent = Intent(VmActivityMainSelectionMenu.ACTION_SELECTION_LIKE_CLICKED)
        val bundle = Bundle()
        bundle.putParcelable("EXTRA_SELECTION", this.selection.value)
        intent.putExtra("EXTRA_SELECTION_BUNDLE", bundle)
        bm.sendBroadcast(intent)
    }

    /**
     * For example, with track ids [5, 7, 5], id 5 gives index 2, and id 9 gives -1, which is
     * raised to 0.
     */
    fun play(track: Track) {
        // Start from the last track with a matching id, or from the first track if none matches
        playerHelper.playSelection(selection.value!!, tracks.value!!, (tracks.value?.indexOfLast {
            it.id == track.id
        } ?: 0).coerceAtLeast(0))
    }

    fun playFromNotification(trackId: Int) {
        // The id is ignored if it repeats the last request, is not positive, or tracks are not
        // loaded yet.
        if (trackToPlayFromNotification != trackId && trackId > 0 && tracks.value?.isNotEmpty() == true) {
            trackToPlayFromNotification = trackId
            // The id is recorded even when no track matches, so asking for that id again does
            // nothing.
            tracks.value?.find { track -> track.id == trackToPlayFromNotification }?.run {
                play(this)
            }
        }
    }

    fun playSelection() {
        // An empty or null list plays nothing.
        tracks.value?.firstOrNull()?.run {
            play(this)
        }
    }

    enum class State {
        LOADING, ERROR, READY
    }
}
