/*
 * Follows one playable at a time: prepareToMonitor arms it and clears earlier progress,
 * loadStarted stamps the start, setNeedMonitorDelay supplies the stream URL, and the first
 * playingChanged(true) with all three reports the elapsed time. Events for any other id are
 * ignored.
 */
package com.garvotix.music.core.analytics

import android.os.SystemClock
import com.garvotix.music.core.data.MonitoringService

/**
 * Measures the time from a play request to the start of playback of a streamed track, and reports it
 * (MonitoringService to the server, Analytics.System to analytics). Local files are not monitored.
 */
object DelayMonitoringHelper {
    private var preparedId = -1
    private var startedAt = 0L
    private var url: String? = null

    fun prepareToMonitor(playableId: Int) {
        preparedId = playableId
        startedAt = 0L
        url = null
    }

    fun loadStarted(playableId: Int) {
        if (playableId == preparedId) startedAt = SystemClock.elapsedRealtime()
    }

    fun setNeedMonitorDelay(playableId: Int, url: String) {
        if (playableId == preparedId) this.url = url
    }

    fun playingChanged(playableId: Int, isPlaying: Boolean) {
        val url = url
        if (!isPlaying || playableId != preparedId || startedAt == 0L || url == null) return
        // elapsedRealtime is unaffected by clock changes; loading at 10000 ms and playing at 10750
        // ms reports 750.
        val delay = (SystemClock.elapsedRealtime() - startedAt).toInt()
        // Disarming keeps later play changes of the same track from reporting again.
        preparedId = -1
        MonitoringService.sendTrackDelay(playableId, delay)
        Analytics.System.trackTimeToPlay(url, delay)
    }
}
