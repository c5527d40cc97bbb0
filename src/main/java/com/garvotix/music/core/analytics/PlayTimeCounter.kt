/*
 * Turns per-second playback progress of tracks and radio stations into analytics events and stored
 * listening counters. Callers report item changes through setPlayable, progress ticks through
 * setProgress, the end of playback through setTrackStopped, and play requests through
 * playRequested. All four work on one shared PlayableAnalyticsInfo record for the current item.
 * Consecutive seconds are gathered into a slice, which is added to the stored total duration every
 * ten seconds. The added seconds decide when an item counts as listened.
 */
package com.garvotix.music.core.analytics

import android.content.Context
import com.garvotix.music.core.App
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.IPlayable
import com.garvotix.music.core.util.LocalStorageUtils
import com.google.android.exoplayer2.SimpleExoPlayer
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object PlayTimeCounter : KoinComponent {

    /**
     * Consecutive seconds gathered before they are added to the stored duration and to
     * progressAccum.
     */
    private const val CONST_TIME_SLICE_SEC_TO_LISTEN = 10
    /**
     * A backward jump counts as a repeat only within this many seconds of each end of a track.
     */
    private const val CONST_TIME_TRACK_EDGE_DELTA = 2
    private const val CONST_DURATION_SEC_TO_LISTEN = 20
    /**
     * Fraction of a track's duration; a 180-second track would need 90 seconds, so the 20-second
     * rule fires first.
     */
    private const val CONST_MIN_PERCENT_TO_LISTEN = 0.5
    private const val CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC = 1

    private val prefs: Prefs by inject()
    private val context: Context by inject()
    private val localStorageUtils: LocalStorageUtils by inject()
    /**
     * Read when the object is first used, so the application's player must exist by then.
     */
    private val player: SimpleExoPlayer = (context.applicationContext as App).player
    /**
     * Starts with no playable, so the first setPlayable only swaps in a fresh record, sending no
     * stop or request event.
     */
    private var currentPlayableInfo = PlayableAnalyticsInfo(null)
    /**
     * Shared across playables; it is not reset when the playable changes.
     */
    private var previousProgress: Int = 0

    fun setPlayable(playable: IPlayable?) {
        // The same item, by equality, is ignored so that repeated calls do not restart counting.
        if (playable != currentPlayableInfo.playable)
            setPlayableInternal(playable)
    }

    private fun setPlayableInternal(playable: IPlayable?) {
        // Adds the pending slice to the stored total before the old record is replaced.
        updateTrackDurationStatistics()
        if (currentPlayableInfo.playable == null)
            currentPlayableInfo = PlayableAnalyticsInfo(playable)
        else {
            setTrackStopped()
            currentPlayableInfo = PlayableAnalyticsInfo(playable)
            trackPlayableRequest()
        }
        currentPlayableInfo.progressAccum = 0
    }

    fun setProgress(progress: Int, duration: Int) {
        trackPlayableRequest()
        // Only a one-second step forward counts; seeks and repeated values add nothing.
        if (progress == previousProgress + 1) {
            currentPlayableInfo.progressAccum10Sec++
        } else
        // Если это репит трека - обнуляем статистику
            if (currentPlayableInfo.playable is Track
                && progress <= CONST_TIME_TRACK_EDGE_DELTA
                && previousProgress >= duration - CONST_TIME_TRACK_EDGE_DELTA
                && currentPlayableInfo.duration > 0
            ) {
                // Example: duration 200, previous 199, new 1 gives 1 <= 2 and 199 >= 198, so the
                // same track restarts with a fresh record.
                setPlayableInternal(currentPlayableInfo.playable)
            }
        // Steps are single seconds, so the slice is exactly 10 here and progressAccum grows only
        // in tens.
        if (currentPlayableInfo.progressAccum10Sec >= CONST_TIME_SLICE_SEC_TO_LISTEN) {
            currentPlayableInfo.progressAccum += currentPlayableInfo.progressAccum10Sec
            updateTrackDurationStatistics()
        }

        previousProgress = progress
        currentPlayableInfo.duration = duration

        // Runs after the slice is added, so seconds just moved into progressAccum are already
        // counted.
        trackPlayableListened()
    }

    fun setTrackStopped() {

        // Sends no stop event for an item whose request was never reported.
        if (!currentPlayableInfo.requestTracked)
            return

        if (currentPlayableInfo.playable is Track) {
            Analytics.Content.trackPlayCompleted(
                currentPlayableInfo.progressAccum + currentPlayableInfo.progressAccum10Sec,
                currentPlayableInfo.duration
            )
        } else if (currentPlayableInfo.playable is Station && currentPlayableInfo.isListened) {
            Analytics.Content.radioPlayFinished(currentPlayableInfo.progressAccum + currentPlayableInfo.progressAccum10Sec)

            // A fresh record for the same station clears requestTracked, so the next tick reports
            // a new request.
            currentPlayableInfo = PlayableAnalyticsInfo(currentPlayableInfo.playable)
        }
    }

    fun playRequested() {
        trackPlayableRequest()
    }

    private fun trackPlayableListened() {
        if (currentPlayableInfo.isListened) {
            return
        }

        when (currentPlayableInfo.playable) {
            is Track -> {
                // progressAccum moves in tens: a 16-second track (threshold 8) counts at 10, and
                // any track counts by 20.
                if (currentPlayableInfo.progressAccum >= currentPlayableInfo.duration * CONST_MIN_PERCENT_TO_LISTEN ||
                    currentPlayableInfo.progressAccum >= CONST_DURATION_SEC_TO_LISTEN
                ) {
                    currentPlayableInfo.isListened = true
                    prefs.listenedTracksCount++
                    Analytics.setListenedTracksCount(prefs.listenedTracksCount)
                }
            }
            is Station -> {
                // A single counted second marks a station as received.
                if (currentPlayableInfo.progressAccum >= CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC ||
                    currentPlayableInfo.progressAccum10Sec >= CONST_MINIMAL_DURATION_RADIO_RECEIVED_SEC
                ) {
                    currentPlayableInfo.isListened = true
                    Analytics.Content.radioPlayReceived()
                }
            }
        }
    }

    private fun updateTrackDurationStatistics() {
        prefs.listenedTracksDuration += currentPlayableInfo.progressAccum10Sec
        Analytics.setListenedTracksDuration(prefs.listenedTracksDuration)
        currentPlayableInfo.progressAccum10Sec = 0
    }

    private fun trackPlayableRequest() {
        if (currentPlayableInfo.requestTracked)
            return

        // Nothing is marked while playWhenReady is false, so each later setProgress or
        // playRequested tries again.
        if (player.playWhenReady) {
            currentPlayableInfo.requestTracked = true
            when (val playable = currentPlayableInfo.playable) {
                is Track -> {
                    // Reported as local when a stored file is found for the track id.
                    val isLocalTrack = localStorageUtils.findTrackFile(playable.id) != null
                    Analytics.Content.trackPlayRequested(
                        playable.id,
                        playable.peoplesAsString,
                        playable.name,
                        isLocalTrack
                    )
                }
                is Station -> {
                    Analytics.Content.radioPlayRequested(playable.url)
                }
            }
        }
    }

    /**
     * Per-item counters, replaced rather than cleared whenever the item changes or a track
     * repeats.
     */
    class PlayableAnalyticsInfo(var playable: IPlayable?) {
        var duration: Int = 0
        /**
         * Counted seconds not yet added to the stored total.
         */
        var progressAccum10Sec: Int = 0
        var progressAccum: Int = 0
        var requestTracked: Boolean = false
        var isListened: Boolean = false
    }
}
