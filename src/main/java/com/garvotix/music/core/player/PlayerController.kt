package com.garvotix.music.core.player

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.crashlytics.android.Crashlytics
import com.garvotix.music.R
import com.garvotix.music.core.App
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.SingleLiveEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.IllegalSeekPositionException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.ResolvingDataSource

import java.net.SocketTimeoutException
import java.util.Random

import kotlin.math.abs

class PlayerController(
    val context: Context,
    private val prefs: Prefs,
    private val localStorageUtils: LocalStorageUtils,
    private val networkUtils: NetworkUtils
) {

    val player: SimpleExoPlayer = (context.applicationContext as App).player
    val orderController = OrderController(this, prefs)
    val playerState = MutableLiveData<PlayerState>(PlayerState.IDLE)
    val exoPlayerState = MutableLiveData(Player.STATE_IDLE)
    val progress = MutableLiveData(PlayerProgress(0, 0))

    val error = SingleLiveEvent<PlayerErrorType>()

    private val resolvingDataSourceFactory: DataSource.Factory
    private var firstFaultyTrackIndex = -1

    private lateinit var mediaSource: ConcatenatingMediaSource

    private val checkProgressHandler = Handler()
    private val checkProgressDelayMs = 1000L

    /**
     * Reposts every second only while playing, so no polling happens while paused.
     */
    private val checkProgressRunnable = object : Runnable {
        override fun run() {
            if (player.isPlaying) {
                handleProgressChange()
                checkProgressHandler.postDelayed(this, checkProgressDelayMs)
            }
        }
    }

    private fun handleProgressChange() {
        // Values are in seconds; e.g. 95,400 ms position gives 95.
        val progressValue: Long = player.currentPosition / 1000
        // The player reports C.TIME_UNSET until the duration is known, e.g. while buffering.
        var maxValue: Long? = if (player.duration != C.TIME_UNSET) player.duration / 1000 else null
        if (maxValue == null) {
            // Fall back to the playable's own duration while the player doesn't know it yet
            val playable = orderController.currentPlayable().value
            if (playable != null) {
                // Non-track playables have no duration of their own, so the maximum stays unset.
                maxValue = if (playable is Track) playable.duration.toLong() else C.TIME_UNSET
            }
        }
        val max = maxValue ?: C.TIME_UNSET

        progress.value = PlayerProgress(progressValue, max)

        // Play time is counted only when some maximum was obtained.
        if (maxValue != null) {
            PlayTimeCounter.setProgress(progressValue.toInt(), maxValue.toInt())
        }
    }


    private val eventListener = object : Player.Listener {

        override fun onTimelineChanged(timeline: Timeline, @Player.TimelineChangeReason reason: Int) {
            // A new source and its prepared timeline update the list here; shuffle changes
            // update it through their own callback.
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED || reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                orderController.updateCurrentList()
            }
        }

        override fun onPlayerError(playbackError: PlaybackException) {
            val error = playbackError as ExoPlaybackException
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                if (error.cause is HttpDataSource.HttpDataSourceException) {
                    with(error.cause as HttpDataSource.HttpDataSourceException) {
                        Crashlytics.log(message)
                        val cause = this.cause
                        if (cause is SocketTimeoutException) {
                            Analytics.System.trackTimedOut(message ?: "", cause.message ?: "")
                        }
                    }
                }
                this@PlayerController.error.value = PlayerErrorType.SOURCE_ERROR
                // On a source error, move to the next playable track if the user still wants
                // playback; the player must be prepared again because the error leaves it idle.
                val index = findNextAvailableIndex()
                if (index != -1 && this@PlayerController.player.playWhenReady) {
                    if (this@PlayerController::mediaSource.isInitialized) {
                        player.prepare(mediaSource)
                        player.seekToDefaultPosition(index)
                        val playable = orderController.getDirectList()[index]
                        orderController.setCurrentPlayable(playable)
                        orderController.savePosition(playable)
                        play()
                        return
                    }
                }
                // No track to skip to, so the state is shown as paused.
                this@PlayerController.playerState.value = PlayerState.PAUSED
            }
            if (isPlayerServiceRunningInForeground()) {
                context.startService(Intent(context, PlayerService::class.java).apply { action = "ACTION_STOP" })
            }
            Crashlytics.logException(error)
        }

        override fun onPositionDiscontinuity(@Player.DiscontinuityReason reason: Int) {
            // The tag set when the source was built is the playable, so the current item and saved
            // position follow every transition.
            val playable = player.currentMediaItem?.localConfiguration?.tag as IPlayable?
            playable?.let {
                orderController.setCurrentPlayable(it)
                orderController.savePosition(it)
                handleProgressChange()
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playerState: Int) {
            // A track that got ready, or a user pause, ends the current run of failures.
            if (!playWhenReady || playerState == Player.STATE_READY) {
                firstFaultyTrackIndex = -1
            }
            exoPlayerState.value = playerState
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {

            playerState.value = if (isPlaying) {
                PlayerState.PLAYING
            } else {
                // Not playing is refined by the last player state: idle, buffering shows as
                // loading, anything else as paused.
                when (exoPlayerState.value) {
                    Player.STATE_IDLE -> PlayerState.IDLE
                    Player.STATE_BUFFERING -> PlayerState.LOADING
                    else -> PlayerState.PAUSED
                }
            }

            val playableId = orderController.currentPlayable().value?.id ?: -1

            DelayMonitoringHelper.playingChanged(playableId, isPlaying)

            // Starts the progress loop; it stops itself once isPlaying becomes false.
            if (isPlaying) {
                checkProgressHandler.postDelayed(checkProgressRunnable, checkProgressDelayMs)
            }

            Analytics.GlobalEventProperties.setMusicIsPlaying(isPlaying)
        }
    }

    init {
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(),
            true
        )
        player.addListener(eventListener)
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadStarted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                // The playable id is carried in the host part of the uri
                val playableId =
                    if (loadEventInfo.dataSpec.uri.host != null) {
                        loadEventInfo.dataSpec.uri.host!!.toIntOrNull() ?: -1
                    } else -1

                DelayMonitoringHelper.loadStarted(playableId)
            }
        })
        resolvingDataSourceFactory =
            DefaultDataSourceFactory(context, USER_AGENT).let { dataSourceFactory ->
                ResolvingDataSource.Factory(
                    dataSourceFactory,
                    object : ResolvingDataSource.Resolver {
                        // Called for every load. Offline, http(s) uris are refused with
                        // OfflineException, and other uris resolve to the downloaded file found by
                        // the id in the uri host, or fail when none is stored.
                        override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                            return if (prefs.isOffline()) {
                                if (dataSpec.uri.scheme == "https" || dataSpec.uri.scheme == "http") {
                                    throw OfflineException()
                                } else {
                                    // Assumes non-http uris carry a numeric id as host; a missing
                                    // or non-numeric host throws here.
                                    val playableId = dataSpec.uri.host!!.toInt()
                                    val trackFile = localStorageUtils.findTrackFile(playableId)
                                        ?: throw OfflineException()
                                    StatStorage.addLnsten(
                                        playableId,
                                        2
                                    )
                                    val trackUri = Uri.fromFile(trackFile)
                                    return dataSpec.withUri(trackUri)
                                }
                            } else {
                                // Online, http(s) uris pass through unchanged. Other uris are
                                // served from a stored file when one exists, otherwise the
                                // streaming url is fetched from the API on the loader thread.
                                if (dataSpec.uri.scheme != "https" && dataSpec.uri.scheme != "http") {
                                    val playableId = dataSpec.uri.host!!.toInt()
                                    val trackFile =
                                        localStorageUtils.findTrackFile(playableId)
                                    if (trackFile != null) {
                                        StatStorage.addLnsten(
                                            playableId,
                                            2
                                        )
                                        val trackUri = Uri.fromFile(trackFile)
                                        return dataSpec.withUri(trackUri)
                                    } else {
                                        try {
                                            val url = API.getTrackURL(playableId)
                                            DelayMonitoringHelper.setNeedMonitorDelay(playableId, url)
                                            return dataSpec.withUri(Uri.parse(url))
                                        } catch (e: Exception) {
                                            // Any failure while fetching the link is wrapped, so
                                            // it reaches onPlayerError as a source error.
                                            throw GetStreamingLinkException(e)
                                        }
                                    }
                                }
                                return dataSpec
                            }
                        }
                    })
            }

        // The initial source list follows direct order; shuffling is applied by the shuffle order,
        // not by reordering sources.
        val list = orderController.getDirectList()
        val mediaSourceList = list.map {
            ProgressiveMediaSource.Factory(resolvingDataSourceFactory)
                .createMediaSource(MediaItem.Builder().setUri(it.uri).setTag(it).build())
        }

        // Reuses the stored seed so a restored shuffle matches the previous session.
        val shuffleOrder = createShuffleOrder(false)
        CustomShuffleOrder.firstTrackNumber = prefs.getPlayerShuffleFirstTrackNumber()
        mediaSource = ConcatenatingMediaSource(false, shuffleOrder, *mediaSourceList.toTypedArray())
        // When shuffle is switched on, the shuffle starts from the current track and a new seed is
        // stored; the list is refreshed only after the new order is applied on the player.
        orderController.playerShuffleUpdated = {
            if (prefs.isShuffle()) {
                prefs.setPlayerShuffleFirstTrackNumber(player.currentWindowIndex)
                CustomShuffleOrder.firstTrackNumber = prefs.getPlayerShuffleFirstTrackNumber()
                mediaSource.setShuffleOrder(createShuffleOrder(true), Handler(), Runnable {
                    orderController.updateCurrentList()
                })
            } else {
                orderController.updateCurrentList()
            }
        }

        updatePlaylist(false, true)
    }

    fun updatePlaylist(needRecreatePlaylist: Boolean, needResetPlayerState: Boolean) {
        val list = orderController.getDirectList()
        // Nothing to prepare without a list or a current item.
        if (list.isNullOrEmpty()) return
        val item = orderController.currentPlayable().value ?: return

        if (needRecreatePlaylist) {
            // Rebuilding clears the sources and gets a fresh shuffle seed before the new sources
            // are added.
            mediaSource.clear()
            val mediaSourceList = list.map {
                ProgressiveMediaSource.Factory(resolvingDataSourceFactory)
                    .createMediaSource(MediaItem.Builder().setUri(it.uri).setTag(it).build())
            }
            CustomShuffleOrder.firstTrackNumber = prefs.getPlayerShuffleFirstTrackNumber()
            mediaSource.setShuffleOrder(createShuffleOrder(true))
            mediaSource.addMediaSources(mediaSourceList)
        }

        // Resetting position and state together; without a reset the player keeps its position.
        player.prepare(mediaSource, needResetPlayerState, needResetPlayerState)
        // Direct order index of the current item, which matches the window index.
        player.seekToDefaultPosition(list.indexOf(item))
    }

    fun play() {
        // Radio plays without authorization; other lists need it.
        if ((orderController.currentListInfo().value as? ListInfo)?.type != ListInfo.Type.RADIO && !Auth.isAllowPlay()) {
            Auth.performActionForAllowPlay()
            error.value = PlayerErrorType.NOT_AUTHORIZED
            return
        }
        ensureRunning()
        // An idle player (never prepared, or after an error or stop) must be prepared before
        // playWhenReady has any effect.
        if (exoPlayerState.value == Player.STATE_IDLE) {
            updatePlaylist(needRecreatePlaylist = false, needResetPlayerState = false)
        }
        player.playWhenReady = true

        PlayTimeCounter.playRequested()
    }

    fun getCurrentListWithIndices(): Pair<List<Int>, List<IPlayable>> {
        val timeline = player.currentTimeline
        if (timeline.isEmpty) {
            return Pair<List<Int>, List<IPlayable>>(emptyList(), emptyList())
        }
        val indices = ArrayList<Int>()
        val list = ArrayList<IPlayable>()
        val shuffleModeEnabled = prefs.isShuffle()
        // Walks windows in playback order, shuffled when shuffle is on, without wrapping, so each
        // window appears once.
        var currentWindowIndex = timeline.getFirstWindowIndex(shuffleModeEnabled)
        while (currentWindowIndex != C.INDEX_UNSET) {
            indices.add(currentWindowIndex)
            list.add(timeline.getWindow(currentWindowIndex, Timeline.Window()).mediaItem.localConfiguration!!.tag as IPlayable)
            currentWindowIndex = timeline.getNextWindowIndex(currentWindowIndex, Player.REPEAT_MODE_OFF, shuffleModeEnabled)
        }
        return Pair(indices, list)
    }

    fun pause() {
        player.playWhenReady = false
        firstFaultyTrackIndex = -1
        context.startService(Intent(context, PlayerService::class.java).apply { action = "ACTION_STOP" })
    }

    fun forward() {
        val timeline = player.currentTimeline
        if (timeline.isEmpty) {
            return
        }
        val currentWindowIndex = player.currentWindowIndex
        val nextWindowIndex = player.nextWindowIndex
        if (nextWindowIndex != C.INDEX_UNSET) {
            player.seekTo(nextWindowIndex, C.TIME_UNSET)
        } else if (timeline.getWindow(currentWindowIndex, Timeline.Window()).isDynamic) {
            player.seekTo(currentWindowIndex, C.TIME_UNSET)
        }
    }

    fun back() {
        val timeline = player.currentTimeline
        if (timeline.isEmpty) {
            return
        }
        val window = Timeline.Window()
        timeline.getWindow(player.currentWindowIndex, window)
        val previousWindowIndex = player.previousWindowIndex
        if (previousWindowIndex != C.INDEX_UNSET) {
            player.seekTo(previousWindowIndex, C.TIME_UNSET)
        } else {
            // At the first window, back restarts the current track.
            player.seekTo(0)
        }
    }

    fun toPosition(position: Int, state: Int = -1) {
        // Position is in current order; -1 means it did not map to a window.
        val directPosition = orderController.getDirectPositionFromCurrent(position)
        if (player.currentWindowIndex != directPosition && directPosition != -1) {
            // Swipe analytics only from the large player view; direction compares the new position
            // with the current one.
            if (state == R.id.large_base) {
                val newCurrPlayerPointerPosition = orderController.getCurrentPositionFromDirect(player.currentWindowIndex)
                if (newCurrPlayerPointerPosition != -1) {
                    if (newCurrPlayerPointerPosition > position) {
                        Analytics.Player.playerPrevSwipe()
                    } else {
                        Analytics.Player.playerNextSwipe()
                    }
                }
            }
            try {
                player.seekTo(
                    directPosition,
                    C.TIME_UNSET
                )
            } catch (e: IllegalSeekPositionException) {
                Crashlytics.log("seek to $position of ${orderController.getDirectList().size}")
                Crashlytics.logException(e)
            }
        }
    }

    fun seek(posPercent: Int) {
        if (player.duration == C.TIME_UNSET) return
        // Percent of the known duration; e.g. 50 on 240,000 ms seeks to 120,000 ms.
        player.seekTo(player.duration * posPercent / 100)
        Analytics.Player.playerSeek()
    }

    private fun ensureRunning() {
        // The foreground service is started only when it is not already in the foreground.
        if (isForeground()) return
        startService()
    }

    private fun startService(): Boolean {
        val serv = Intent(context, PlayerService::class.java).apply {
            action = "ACTION_START"
        }
        ContextCompat.startForegroundService(context, serv)
        return true
    }

    private fun isForeground(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for all running services.
        val runningServices = am.getRunningServices(Integer.MAX_VALUE) ?: return false
        for (service in runningServices) {
            if (service.service.className == PlayerService::class.java.name) {
                return service.foreground
            }
        }
        return false
    }

    private fun findNextAvailableIndex(): Int {
        // Radio lists never skip ahead on a source error.
        if ((orderController.currentListInfo().value as? ListInfo)?.type == ListInfo.Type.RADIO) {
            return C.INDEX_UNSET
        }
        // Indices here are in current (possibly shuffled) order and are converted to direct order
        // for the player.
        val list = orderController.currentList().value!!
        val currIndex = list.indexOf(orderController.currentPlayable().value)
        // Without a connection, only tracks with a stored file are candidates; later ones first,
        // then earlier ones when the whole list repeats.
        if (!networkUtils.isConnected || prefs.isOffline()) {
            for (i in currIndex + 1 until list.size) {
                val file = localStorageUtils.findTrackFile(list[i].id) ?: continue
                return orderController.getDirectPositionFromCurrent(i)
            }
            if (player.repeatMode == Player.REPEAT_MODE_ALL) {
                for (i in 0 until currIndex) {
                    val file = localStorageUtils.findTrackFile(list[i].id) ?: continue
                    return orderController.getDirectPositionFromCurrent(i)
                }
            }
            return C.INDEX_UNSET
        }
        // A full pass of failing tracks has returned to the first one that failed, so skipping
        // stops instead of looping forever.
        if (firstFaultyTrackIndex == currIndex) {
            firstFaultyTrackIndex = -1
            return C.INDEX_UNSET
        }
        // Remembers where the run of failures began; it is cleared when playback becomes ready or
        // is paused.
        if (firstFaultyTrackIndex == -1) {
            firstFaultyTrackIndex = currIndex
        }
        val nextIndex = currIndex + 1
        if (nextIndex < list.size) {
            return orderController.getDirectPositionFromCurrent(nextIndex)
        }
        if (list.isNotEmpty() && player.repeatMode == Player.REPEAT_MODE_ALL) {
            return orderController.getDirectPositionFromCurrent(0)
        }
        return C.INDEX_UNSET
    }

    fun isPlayerServiceRunningInForeground(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayerService::class.java.name == service.service.className) {
                return service.foreground
            }
        }
        return false
    }

    @Suppress("IfThenToElvis")
    private fun createShuffleOrder(newSeed: Boolean): CustomShuffleOrder {
        // -1 means no seed was stored yet.
        if (newSeed || prefs.getPlayerShuffleSeed() == -1) {
            // abs keeps the seed non-negative in all but the Integer.MIN_VALUE case, so it never
            // equals the -1 marker.
            val seed = abs(Random().nextInt())
            prefs.setPlayerShuffleSeed(seed)
        }
        val seed = prefs.getPlayerShuffleSeed()
        CustomShuffleOrder.randomSeed = seed
        return CustomShuffleOrder()
    }

    companion object {
        private const val USER_AGENT = "tuneapp"
    }
}
