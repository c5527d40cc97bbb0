/*
 * Toggles offline downloads of tracks, albums and selections through DB.instance(). Each call
 * downloads the item if it is absent and removes it if present, and restarts SyncService after a
 * removal. A new download needs Auth.isAllowDownload() and an online Prefs state. When downloads
 * are not allowed, Auth.performActionForAllowDownload() is called instead.
 */
package com.garvotix.music.core.util

import android.content.Context

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.SyncService
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track

class Downloader(
    val prefs: Prefs,
    val context: Context,
    val bm: LocalBroadcastManager
) {
    fun removeOrDownload(track: Track) {
        when {
            // Removal is checked before the permission and offline checks, so a downloaded track
            // can be removed even while offline or without download rights.
            isDownloaded(track) -> {
                DB.instance().removeDownload(1, track.id)
                SyncService.startSync(context)
            }
            !Auth.isAllowDownload() -> {
                Auth.performActionForAllowDownload()
            }
            prefs.isOffline() -> {
                // nothing is downloaded while offline
            }
            else -> {
                DB.instance().downloadTrack(track)
            }
        }
    }

    /**
     * Uses the same first argument, 1, that removeOrDownload passes to removeDownload, so this
     * check and that removal use the same key.
     */
    fun isDownloaded(track: Track) = DB.instance().hasDownload(1, track.id)

    fun download(album: AlbumFull?) {
        if (album == null) {
            return
        }
        when {
            // Unlike removeOrDownload, the permission and offline checks come first here, so an
            // album that is already downloaded cannot be removed while offline or without download
            // rights.
            !Auth.isAllowDownload() -> {
                Auth.performActionForAllowDownload()
            }
            prefs.isOffline() -> {
                // nothing is downloaded while offline
            }
            else -> {
                val db = DB.instance()
                if (!db.hasDownload(2, album.id)) {
                    db.downloadAlbum(album as Album)
                } else {
                    db.removeDownload(2, album.id)
                    SyncService.startSync(context)
                }
            }
        }
    }

    fun download(selection: Selection?) {
        if (selection == null) {
            return
        }
        when {
            !Auth.isAllowDownload() -> {
                Auth.performActionForAllowDownload()
            }
            prefs.isOffline() -> {
                // nothing is downloaded while offline
            }
            else -> {
                val db = DB.instance()
                if (!db.hasDownload(4, selection.id)) {
                    db.downloadSelection(selection)
                } else {
                    db.removeDownload(4, selection.id)
                    SyncService.startSync(context)
                }
            }
        }
    }
}
