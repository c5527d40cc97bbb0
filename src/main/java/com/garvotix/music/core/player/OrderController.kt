/*
 * Owns the play queue: the list as it was set, the current item, and the repeat, shuffle and
 * list-info settings, each published as LiveData and persisted to Prefs or the database. At
 * construction it restores the saved list, position and modes, so the player controller's player
 * must already exist. setList is the entry point for a new queue and asks the player controller to
 * rebuild. updateCurrentList pulls back the playback order so that positions can be mapped between
 * that order and the original list.
 */
package com.garvotix.music.core.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track

class OrderController(
    private val playerController: PlayerController,
    private val prefs: Prefs
) {
    private val currentRepeatMode = MutableLiveData<PlayerRepeat>()
    private val currentShuffleMode = MutableLiveData<PlayerShuffle>()
    private val currentList = MutableLiveData<List<IPlayable>>(listOf())
    private val currentPlayable = MutableLiveData<IPlayable>()
    private val currentListInfo = MutableLiveData<ListInfo>()
    /**
     * The list in the order it was set, used for saved positions and for finding where shuffle
     * starts.
     */
    private var directList = listOf<IPlayable>()
    /**
     * For each position in the playback order, holds the matching index in directList. Only
     * updateCurrentList fills it.
     */
    private var currentListIndicies: List<Int> = listOf<Int>()

    /**
     * Called after the shuffle order is reset, once the new first track number has been stored.
     */
    var playerShuffleUpdated: (() -> Unit)? = null

    init {
        directList = loadPlaylist()
        val lastPosition = loadPosition()
        // A saved position outside the restored list, such as -1 or one past the end, leaves
        // nothing current.
        if (lastPosition in directList.indices) {
            setCurrentPlayable(directList[lastPosition])
        } else {
            setCurrentPlayable(null)
        }
        currentListInfo.setValue(prefs.listInfo)
        val repeat = prefs.repeat
        setRepeat(repeat)
        // resetShuffleOrder is false so that the shuffle start stored in the earlier session is
        // kept.
        setShuffle(
            if (prefs.isShuffle) PlayerShuffle.ON else PlayerShuffle.OFF,
            resetShuffleOrder = false
        )
    }

    fun currentRepeatMode(): LiveData<PlayerRepeat> = currentRepeatMode
    fun currentPlayable(): LiveData<IPlayable> = currentPlayable
    fun currentShuffleMode(): LiveData<PlayerShuffle> = currentShuffleMode
    fun currentList(): LiveData<List<IPlayable>> = currentList
    fun currentListInfo(): LiveData<ListInfo> = currentListInfo

    /**
     * position must lie in list.indices, or list[position] throws. The list is saved before the
     * player rebuilds, and the chosen position is also stored as the point where shuffle starts.
     */
    fun setList(list: List<IPlayable>, mode: PlayerMode, position: Int) {
        directList = list
        savePlaylist(list, mode)
        setCurrentPlayable(list[position])
        savePosition(position)
        prefs.setPlayerShuffleFirstTrackNumber(position)
        playerController.updatePlaylist(needRecreatePlaylist = true, needResetPlayerState = true)
    }

    fun setListInfo(listInfo: ListInfo) {
        currentListInfo.value = listInfo
        prefs.setListInfo(listInfo)
    }

    /**
     * Stores the playable's index in directList, found by equals. A playable that is not in the
     * list is stored as -1.
     */
    fun savePosition(playable: IPlayable) {
        return savePosition(directList.indexOf(playable))
    }

    /**
     * MANUAL is rejected before anything changes.
     */
    fun setShuffle(shuffle: PlayerShuffle, resetShuffleOrder: Boolean = false) {
        if (shuffle == PlayerShuffle.MANUAL) {
            throw IllegalArgumentException("use moveItem method")
        }
        when (shuffle) {
            PlayerShuffle.OFF -> {
                playerController.player.shuffleModeEnabled = false
            }
            PlayerShuffle.ON -> {
                playerController.player.shuffleModeEnabled = true
            }
            PlayerShuffle.MANUAL -> {
                TODO("not implemented")
            }
        }
        currentShuffleMode.value = shuffle
        prefs.setShuffle(shuffle == PlayerShuffle.ON)
        if (resetShuffleOrder) {
            // Finds the current playable in directList by id and gives -1 when there is none or it
            // is absent. For example, ids [7, 3, 9] with current id 3 store 1.
            val firstTrackNumber = let {
                for ((currentTrackIndex, playable) in directList.withIndex()) {
                    if (playable.id == currentPlayable.value?.id) return@let currentTrackIndex
                }
                -1
            }
            prefs.setPlayerShuffleFirstTrackNumber(firstTrackNumber)
            playerShuffleUpdated?.invoke()
        }
    }

    fun setRepeat(repeat: PlayerRepeat) {
        // player repeat modes: 0 = off, 1 = one, 2 = all
        when (repeat) {
            PlayerRepeat.ALL -> {
                playerController.player.repeatMode = 2
            }
            PlayerRepeat.ONE -> {
                playerController.player.repeatMode = 1
            }
            PlayerRepeat.NONE -> {
                playerController.player.repeatMode = 0
            }
        }
        currentRepeatMode.value = repeat
        prefs.repeat = repeat
    }

    /**
     * Also passes the new item, or null, to PlayTimeCounter, so play time is counted against it.
     */
    fun setCurrentPlayable(playable: IPlayable?) {
        currentPlayable.value = playable
        PlayTimeCounter.setPlayable(playable)
    }

    /**
     * The order stores only ids, so the tracks themselves are saved as well. An empty list still
     * overwrites the saved order. The first item alone decides whether tracks are saved, and the
     * whole list is then cast to tracks.
     */
    private fun savePlaylist(list: List<IPlayable>, mode: PlayerMode) {
        prefs.setLastOrderMode(mode)
        DB.instance().putOrder("player_order", list.map { it.id })
        if (list.isEmpty()) return
        if (list[0] is Track) {
            DB.instance().addOrUpdateTracks(list as Collection<Track>)
        }
    }

    private fun savePosition(pos: Int) {
        prefs.setLastIndexInPlayOrder(pos)
    }

    /**
     * The saved mode decides whether the stored ids are read back as tracks or as stations.
     */
    private fun loadPlaylist(): List<IPlayable> {
        var l = DB.instance().getOrder("player_order")
        return if (prefs.lastOrderMode == PlayerMode.tracks) {
            DB.instance().getTracksByIds(l)
        } else {
            DB.instance().getStationsByIds(l)
        }
    }

    private fun loadPosition() = prefs.lastIndexInPlayOrder

    /**
     * Returns a copy, so callers cannot change the list held here.
     */
    fun getDirectList() = directList.toList()

    /**
     * Asks the player controller for the playback order as a pair, with the direct indices first
     * and the items second.
     */
    fun updateCurrentList() {
        val listWithIndices = playerController.getCurrentListWithIndices()
        currentListIndicies = listWithIndices.first
        currentList.value = listWithIndices.second
    }

    /**
     * Maps a playback position to its directList index. For example, indices [2, 0, 1] turn 0 into
     * 2, and an out-of-range position gives -1.
     */
    fun getDirectPositionFromCurrent(pos: Int) = currentListIndicies.getOrNull(pos) ?: -1
    /**
     * The inverse lookup: with [2, 0, 1], direct index 0 is at playback position 1, and an index
     * that is absent gives -1.
     */
    fun getCurrentPositionFromDirect(pos: Int) = currentListIndicies.indexOf(pos)
}
