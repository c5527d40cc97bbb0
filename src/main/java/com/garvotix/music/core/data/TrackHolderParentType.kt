/*
 * Enumerates where a track menu was opened from, with UNKNOWN first.
 */
package com.garvotix.music.core.data

/** Where a track's menu was opened from: a playlist allows removing the track from it. */
enum class TrackHolderParentType {
    UNKNOWN,
    COMMON,
    PLAYLIST
}
