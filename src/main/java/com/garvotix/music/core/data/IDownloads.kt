/*
 * Holds shared string constants: action names for downloading or removing a track, album, playlist
 * or selection, a download-progress action, a state-change name and an extra key. Each value
 * equals its constant's name, and the interface declares no other members.
 */
package com.garvotix.music.core.data

interface IDownloads {
    companion object {
        const val ACTION_DOWNLOAD_PROGRESS = "ACTION_DOWNLOAD_PROGRESS"
        const val ACTION_DOWNLOAD_TRACK = "ACTION_DOWNLOAD_TRACK"
        const val ACTION_REMOVE_TRACK = "ACTION_REMOVE_TRACK"
        const val ACTION_DOWNLOAD_ALBUM = "ACTION_DOWNLOAD_ALBUM"
        const val ACTION_REMOVE_ALBUM = "ACTION_REMOVE_ALBUM"
        const val ACTION_DOWNLOAD_PLAYLIST = "ACTION_DOWNLOAD_PLAYLIST"
        const val ACTION_REMOVE_PLAYLIST = "ACTION_REMOVE_PLAYLIST"
        const val ACTION_DOWNLOAD_SELECTION = "ACTION_DOWNLOAD_SELECTION"
        const val ACTION_REMOVE_SELECTION = "ACTION_REMOVE_SELECTION"

        const val DOWNLOAD_STATE_CHANGED = "DOWNLOAD_STATE_CHANGED"
        const val EXTRA_TRACK = "EXTRA_TRACK"
    }
}
