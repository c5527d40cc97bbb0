/*
 * Backs a person screen by loading that person's card off the main thread and spreading it into
 * LiveData for the person, genres, albums, and full and short lists of tracks and selections.
 * Progress goes out through a one-shot state event: LOADING, then READY or ERROR. A local
 * broadcast receiver is registered at construction and unregistered in onCleared, so each instance
 * keeps one registration for its lifetime. The share, like and play actions read the most recently
 * loaded values, so they act on data only after loadData has succeeded.
 */
package com.garvotix.music.people.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentPeople(val app: Application,
                       val bm: LocalBroadcastManager,
                       val prefs: Prefs,
                       val navigation: Navigation,
                       val sharer: Sharer,
                       val playerController: PlayerController,
                       val playerHelper: PlayerHelper,
) : AndroidViewModel(app) {

    enum class State {
        LOADING,
        ERROR,
        READY
    }

    /**
     * Caps the short track and selection lists: 7 tracks give a short list of 3, and 2 tracks give
     * 2.
     */
    private val shortListLength = 3

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Coroutines launched here start on the main thread, so loadData can assign LiveData values
     * directly after its background fetch returns.
     */
    private val uiScope = CoroutineScope(uiDispatcher)


    val people = MutableLiveData<People>()
    val genres = MutableLiveData<List<Category>>()
    val tracksShort = MutableLiveData<List<Track>>()
    val tracksFull = MutableLiveData<List<Track>>()
    val albums = MutableLiveData<List<Album>>()
    val selectionsShort = MutableLiveData<List<Selection>>()
    val selectionsFull = MutableLiveData<List<Selection>>()

    /**
     * A one-shot event, so a state is delivered as a single notification rather than replayed like
     * the other LiveData fields.
     */
    val state = SingleLiveEvent<State>()

    val updateLike = MutableLiveData<Boolean>()
    /**
     * Only signals that something changed; observers are expected to re-read the liked status, for
     * example through isCurrentPeopleLiked.
     */
    private val likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLike.value = true
        }
    }

    init {
        // Observers see LOADING and empty track lists before any data arrives, instead of null.
        state.value = State.LOADING
        tracksShort.value = emptyList()
        tracksFull.value = emptyList()

        val intentFilter = IntentFilter().apply {
            addAction("ACTION_LIKE_PEOPLE")
            addAction("ACTION_UNLIKE_PEOPLE")
        }
        // Matched by unregisterReceiver in onCleared; without it the receiver would outlive the
        // ViewModel.
        bm.registerReceiver(likeReceiver, intentFilter)
    }

    override fun onCleared() {
        super.onCleared()

        bm.unregisterReceiver(likeReceiver)
    }

    fun loadData(peopleId: Int) = uiScope.launch {
        state.value = State.LOADING

        // Any exception from the API call is printed and turned into null, which leads to the
        // ERROR state below.
        val personCard = withContext(bgDispatcher) {
            try {
                API.getPersonCard(peopleId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        if (personCard != null) {
            people.value = personCard.people
            genres.value = personCard.categories
            tracksFull.value = personCard.tracks
            // The end index is clamped to the list size, so a list shorter than shortListLength is
            // taken whole. The result is a view onto the card's list, not a copy.
            tracksShort.value =
                personCard.tracks.subList(0, Math.min(personCard.tracks.size, shortListLength))

            albums.value = personCard.albums
            selectionsFull.value = personCard.collections
            selectionsShort.value =
                personCard.collections.subList(
                    0,
                    Math.min(personCard.collections.size, shortListLength)
                )

            // READY is set only after every list is assigned, so a READY observer reads filled
            // data.
            state.value = State.READY
        } else {
            state.value = State.ERROR
        }
    }

    fun shareClick() {
        people.value?.let {
            sharer.share(it)
        }
    }

    /**
     * Queries the database on the calling thread; returns false while no person is loaded.
     */
    fun isCurrentPeopleLiked(): Boolean {
        people.value?.let {
            return DB.instance().isPeopleLiked(it.id)
        }
        return false
    }

    fun likeClick() {
        Intent(VmActivityMainPeopleMenu.ACTION_PEOPLE_LIKE_CLICKED).apply {
            // Carries the current person, which is null if loading has not succeeded.
            putExtra("EXTRA_PEOPLE", people.value)
            bm.sendBroadcast(this)
        }
    }

    fun play(track: Track) {
        // Ends as the index of the last track with a matching id, or 0 if none matches.
        var position = 0

        tracksFull.value?.let {
            it.forEachIndexed { index, t ->
                if (t.id == track.id) {
                    position = index
                }
            }
        }

        // Requires a person loaded by loadData, because both values are force-unwrapped.
        playerHelper.playPeople(people.value!!, tracksFull.value!!, position)
    }

    fun playAll() {
        // Does nothing when the track list is empty.
        tracksFull.value?.firstOrNull()?.let {
            play(it)
        }
    }
}
