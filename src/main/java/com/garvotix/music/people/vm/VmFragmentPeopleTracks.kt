/*
 * Holds a person's track list and starts generic playback from a chosen track. Callers set
 * peopleId and tracks; tracks must be assigned before play, or the lateinit access throws.
 */
package com.garvotix.music.people.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer

class VmFragmentPeopleTracks(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerHelper: PlayerHelper,
) : AndroidViewModel(app) {

    var peopleId: Int? = null
    lateinit var tracks: List<Track>

    override fun onCleared() {}

    fun play(track: Track) {
        // Ends as the index of the last track whose id matches, or 0 when none matches.
        var position = 0
        tracks.forEachIndexed { index, t ->
            if (t.id == track.id) {
                position = index
            }
        }

        playerHelper.playGeneric(tracks, position)
    }
}
