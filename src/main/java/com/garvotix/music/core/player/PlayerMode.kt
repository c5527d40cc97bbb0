/*
 * Track list or station playback; entry names are deliberately lowercase.
 */
package com.garvotix.music.core.player

@Suppress("EnumEntryName")
enum class PlayerMode { tracks, station }
