/*
 * Holds a playback position and a total length, both in seconds.
 */
package com.garvotix.music.core.player

data class PlayerProgress(
    val progressSec: Long,
    val durationSec: Long
)
