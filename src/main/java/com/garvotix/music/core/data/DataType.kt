/*
 * Enumerates content kinds; UNDEFINED comes first, so it has ordinal 0.
 */
package com.garvotix.music.core.data

/** Kinds of content (analytics, search categories, sharing, "more" screens). */
enum class DataType {
    UNDEFINED,
    ARTIST,
    ALBUM,
    TRACK,
    SELECTION,
    PLAYLIST,
    PLAYER,
    LISTENED_TRACKS,
    LOADED_TRACKS
}
