/*
 * Backs the main player screen, turning PlayerController state into LiveData and user taps into
 * controller, database, network, download, navigation and sharing calls. Order-related streams
 * come straight from the order controller, while playingState is rebuilt in init from the
 * controller state and the raw ExoPlayer state through updatePlayingState. A local broadcast
 * receiver, registered in init and removed in onCleared, turns like and unlike broadcasts into
 * updateLike events. Lyrics, album lookup and playlist removal start coroutines on uiScope, run
 * the blocking call on bgDispatcher, and publish results back on the main thread.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.IShare
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.IPlayable
import com.garvotix.music.core.player.ListInfo
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerProgress
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPlayer(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val networkUtils: NetworkUtils,
    val playerController: PlayerController,
    val downloader: Downloader
) : AndroidViewModel(app) {

    /**
     * These streams are only observed here; changing order, repeat or shuffle goes through the
     * order controller's setters and toPosition.
     */
    val currentPlayable: LiveData<IPlayable> = playerController.orderController.currentPlayable()
    val currentPlaylist: LiveData<List<IPlayable>> =
        playerController.orderController.currentList()
    val currentPlaylistInfo: LiveData<ListInfo> =
        playerController.orderController.currentListInfo()
    val currentShuffleMode: LiveData<PlayerShuffle> =
        playerController.orderController.currentShuffleMode()
    val currentRepeatMode: LiveData<PlayerRepeat> =
        playerController.orderController.currentRepeatMode()
    /**
     * Follows the controller's progress but drops null emissions, so observers keep the last
     * non-null progress.
     */
    val currentProgress =
        MediatorLiveData<PlayerProgress?>()

    /**
     * Only written by updatePlayingState; playOrPauseClick switches on its current value.
     */
    val playingState = MediatorLiveData<PlayerState>()

    /**
     * A single-shot event with no payload that tells the screen to query isCurrentTrackLiked
     * again.
     */
    val updateLike: MutableLiveData<Boolean> = SingleLiveEvent<Boolean>()

    /**
     * Both registered actions reach this receiver, and it ignores the intent contents, so liking
     * and unliking raise the same event.
     */
    private var likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLike.value = true
        }
    }

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    init {

        currentProgress.addSource(playerController.progress) { progress ->
            progress?.let {
                currentProgress.value = it
            }
        }

        // These captured locals hold the latest value from each source so that either callback can
        // recombine both. Until a source first emits, its default applies: if the raw state emits
        // 2 first, playerState is still IDLE and the result is LOADING.
        var exoplayerState = 1
        var playerState: PlayerState = PlayerState.IDLE
        playingState.addSource(playerController.playerState) {
            playerState = it
            updatePlayingState(playerState, exoplayerState)
        }
        playingState.addSource(playerController.exoPlayerState) {
            exoplayerState = it
            updatePlayingState(playerState, exoplayerState)
        }

        val filter = IntentFilter()
        filter.addAction("ACTION_LIKE_TRACK")
        filter.addAction("ACTION_UNLIKE_TRACK")
        bm.registerReceiver(likeReceiver, filter)
    }

    /**
     * Unregisters the receiver from init, so the broadcast manager drops its reference when the
     * view model is cleared.
     */
    override fun onCleared() {
        bm.unregisterReceiver(likeReceiver)
    }

    /**
     * LOADING counts as playing, so a tap while buffering pauses. Before any state has been merged
     * the value is null and the tap does nothing. Analytics events are sent only for the mini
     * player.
     */
    fun playOrPauseClick(isSmallPlayer: Boolean) {
        when (playingState.value) {
            PlayerState.PAUSED, PlayerState.IDLE -> {
                if (isSmallPlayer) {
                    Analytics.Player.playerMiniPlay()
                }
                playerController.play()
            }
            PlayerState.PLAYING, PlayerState.LOADING -> {
                if (isSmallPlayer) {
                    Analytics.Player.playerMiniPause()
                }
                playerController.pause()

            }
            null -> {}
        }
    }

    fun backClick() {
        playerController.back()
    }

    fun forwardClick() {
        playerController.forward()
    }


    fun positionClick(index: Int, error: Int) {
        playerController.toPosition(index, error)
    }

    fun seek(progressMs: Int) {
        playerController.seek(progressMs)
    }


    val updateLyrics = MutableLiveData<String?>()

    /**
     * Lyrics are looked up in three steps: first on the in-memory track, then on the stored copy
     * in DB, then over the network through loadLyrics.
     */
    fun showLyricsClick() {
        val track = currentPlayable.value as Track
        if (track.lyrics != null) {
            updateLyrics.value = track.lyrics
        } else {
            val converted = DB.instance().getTrackById(track.id)
            if (converted.lyrics != null) {
                updateLyrics.value = converted.lyrics
            } else {
                loadLyrics(track.id)
            }
        }
    }

    /**
     * An exception becomes null, and null is still posted so the observer learns the load ended
     * without text. On success the stored track gets the lyrics and hasLyrics, so the next
     * showLyricsClick is answered from DB.
     */
    private fun loadLyrics(trackId: Int) = uiScope.launch {
        val lyrics = withContext(bgDispatcher) {
            try {
                API.getLyrics(trackId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        updateLyrics.value = lyrics
        if (lyrics != null) {
            DB.instance().getTrackById(trackId).apply {
                this.lyrics = lyrics
                hasLyrics = true
            }.let {
                DB.instance().addOrUpdateTrack(it)
            }
        }
    }

    fun likeClick() {
        // Does nothing unless collections are allowed. For tracks it flips the stored like state
        // by checking the DB first.
        if (!Auth.isAllowCollection()) {
            return
        }

        val item = currentPlayable.value
        if (item is Track) {
            if (DB.instance().isTrackLiked(item.id)) {
                DB.instance().unlikeTrack(item.id)
            } else {
                DB.instance().likeTrack(item)
            }
        }
    }

    // Combines the controller state with the raw ExoPlayer state
    private fun updatePlayingState(playerState: PlayerState?, exoplayerState: Int) {
        // Branches are tested in order, so controller PLAYING beats everything and raw state 1
        // forces PAUSED even over LOADING. Examples: LOADING with raw 1 gives PAUSED; LOADING with
        // raw 3 gives LOADING; IDLE with raw 3 gives PAUSED.
        playingState.value = when {
            playerState == PlayerState.PLAYING -> PlayerState.PLAYING
            exoplayerState == 1 -> PlayerState.PAUSED
            playerState == PlayerState.LOADING -> PlayerState.LOADING
            exoplayerState == 2 -> PlayerState.LOADING
            else -> PlayerState.PAUSED
        }
    }

    /**
     * Counts as loaded if DB holds a download record for the id or a local file is found;
     * non-track items are never loaded.
     */
    fun isTrackLoaded(): Boolean {
        val item = currentPlayable.value
        if (item !is Track) return false
        return DB.instance().hasDownload(1, item.id) ||
                item.findLocalFile() != null
    }

    fun removeOrDownloadClick() {
        val track = currentPlayable.value
        if (track !is Track) return
        downloader.removeOrDownload(track)
    }

    fun repeatClick() {
        // Cycles NONE to ONE to ALL to NONE; the !! assumes the order controller has already
        // published a repeat mode.
        when (currentRepeatMode.value!!) {
            PlayerRepeat.NONE -> playerController.orderController.setRepeat(PlayerRepeat.ONE)
            PlayerRepeat.ONE -> playerController.orderController.setRepeat(PlayerRepeat.ALL)
            PlayerRepeat.ALL -> playerController.orderController.setRepeat(PlayerRepeat.NONE)
        }
    }

    fun shuffleClick() {
        when (currentShuffleMode.value!!) {
            PlayerShuffle.MANUAL -> throw NotImplementedError()
            // OFF and ON swap each other, with true passed as the second argument.
            PlayerShuffle.OFF -> playerController.orderController.setShuffle(PlayerShuffle.ON, true)
            PlayerShuffle.ON -> playerController.orderController.setShuffle(PlayerShuffle.OFF, true)
        }
    }

    fun isCurrentTrackLiked(): Boolean {
        val item = currentPlayable.value
        return (item is Track) && (DB.instance().isTrackLiked(item.id))
    }

    /**
     * Like currentRepeatModeValue, this throws if the mode has not been published yet.
     */
    fun currentShuffleModeValue(): PlayerShuffle {
        return currentShuffleMode.value!!
    }

    fun currentRepeatModeValue(): PlayerRepeat {
        return currentRepeatMode.value!!
    }

    /**
     * Matches the tapped track by equality in the current list, arms delay monitoring when it is
     * found, moves there and starts playback. Does nothing while the list has no value.
     */
    fun trackClick(track: Track) {
        currentPlaylist.value?.let { items ->
            items.indexOf(track).let { index ->
                if (index != -1){
                    DelayMonitoringHelper.prepareToMonitor(items[index].id)
                }
                playerController.toPosition(index)
            }
            playerController.play()
        }
    }

    /**
     * Unlike trackClick, this only moves the position and never calls play.
     */
    fun stationClick(station: Station) {
        currentPlaylist.value?.let { items ->
            items.indexOf(station).let { index ->
                playerController.toPosition(index)
            }
        }
    }


    /**
     * True opens the player menu and false closes it.
     */
    val showPlayerMenu = SingleLiveEvent<Boolean>()

    fun showMenuClick() {
        showPlayerMenu.value = true
    }

    fun cancelMenuClick() {
        showPlayerMenu.value = false
    }

    fun shareClick() {
        currentPlayableValue()?.let {
            // The playable is cast to IShare before it is handed to the sharer.
            sharer.share(it as IShare)
        }
    }

    /**
     * Uses the album on the track when present; otherwise gotoAlbumDelayed fetches it by id_int
     * and navigates only if a value comes back.
     */
    fun gotoalbumClick() {
        val item = currentPlayableValue() ?: return
        if (item is Track) {
            val album = item.album
            if (album == null) {
                gotoAlbumDelayed(item)
            } else {
                navigation.showAlbum(album)
            }

        }
    }

    private fun gotoAlbumDelayed(track: Track) = uiScope.launch {

        withContext(bgDispatcher) {
            API.getAlbumFromTrack(track.id_int).value?.let {
                navigation.showAlbum(it)
            }
        }
    }

    fun gotoartistClick() {
        val item = currentPlayableValue() ?: return
        if (item is Track) {
            // The artist view opens only when the track lists at least one person.
            if (item.peoples.isNotEmpty()) {
                navigation.showArtistFromPlayer(item.peoples)
            }
        }
    }

    fun getPlaylists(): List<Playlist> {
        return DB.instance().playlists

    }

    /**
     * Holds the result code of the most recent removal from a playlist.
     */
    val deleteTrackFromPlaylistResultCode = MutableLiveData<ApiResultCode?>()

    /**
     * Only tracks are removed. The code starts as UNDEFINED and is replaced by the API result from
     * the background call; a sync is then started and the code is posted on the main thread.
     */
    fun removeFromPlaylistClick(playlist: Playlist) = uiScope.launch {
        currentPlayable.value?.let {
            if (it is Track){
                var code = ApiResultCode.UNDEFINED
                withContext(bgDispatcher) {
                    code = API.removeTrackFromPlaylist(playlist.id, it.id).resultCode
                }
                LikesAndPlaylistsSyncService.startSync(app)
                deleteTrackFromPlaylistResultCode.value = code
            }
        }
    }

    /**
     * A snapshot of the current playable, null until the order controller publishes one.
     */
    fun currentPlayableValue(): IPlayable? {
        return currentPlayable.value
    }
}
