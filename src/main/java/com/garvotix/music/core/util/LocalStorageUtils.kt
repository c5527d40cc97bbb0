/*
 * Chooses app-specific external folders for downloaded tracks and cover images, and names the
 * files in them. Each folder list is built once per instance, with one entry per available storage
 * volume in the order ContextCompat returns them. The get methods return a path to write to in the
 * first writable folder with room. The find methods look up an existing file in any writable
 * folder. Temporary files share a tmp_ prefix, so deleteTempFiles and the listing methods can tell
 * them apart.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.os.Environment

import androidx.core.content.ContextCompat

import java.io.File

class LocalStorageUtils(val context: Context) {

    /**
     * Null entries are skipped. mkdirs creates each folder up front, so the canWrite checks below
     * see a real directory.
     */
    private val MUSIC_STORAGES: List<File> = mutableListOf<File>().apply {
        val paths = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC)
        paths.forEach {
            it?.mkdirs()
            it?.apply { add(this) }
        }
    }

    private val COVER_STORAGES: List<File> = mutableListOf<File>().apply {
        val paths = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES)
        paths.forEach {
            it?.mkdirs()
            it?.apply { add(this) }
        }
    }

    /**
     * Returns only a path and creates nothing. For example, id 42 gives track_42.mp3 in the first
     * writable folder with room, or null when no folder qualifies.
     */
    fun getTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite() && it.isEnoughSpace()) {
                return File(it, "track_$id.mp3")
            }
        }
        return null
    }

    fun getTempTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite() && it.isEnoughSpace()) {
                return File(it, "tmp_$id")
            }
        }
        return null
    }

    fun getCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite() && it.isEnoughSpace()) {
                return File(it, cover)
            }
        }
        return null
    }

    fun getTempCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite() && it.isEnoughSpace()) {
                return File(it, "tmp_$cover")
            }
        }
        return null
    }

    /**
     * Unlike getTrackFile, free space is not checked, so a file on a nearly full volume is still
     * found.
     */
    fun findTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite()) {
                File(it, "track_$id.mp3").apply {
                    if (exists()) {
                        return this
                    }
                }
            }
        }
        return null
    }

    fun findCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite()) {
                File(it, cover).apply {
                    if (exists()) {
                        return this
                    }
                }
            }
        }
        return null
    }

    fun deleteTempFiles() {
        val files = MUSIC_STORAGES + COVER_STORAGES
        files.forEach {
            if (it.canWrite()) {
                it.listFiles()?.forEach {
                    if (it.name.startsWith("tmp_")) {
                        it.delete()
                    }
                }
            }
        }
    }

    /**
     * Temporary downloads start with tmp_, so the track_ filter leaves them out.
     */
    fun getAllTrackFiles(): List<File> {
        val list: MutableList<File> = mutableListOf()
        MUSIC_STORAGES.forEach {
            if (it.canWrite()) {
                it.listFiles()
                    ?.filter { it.name.startsWith("track_") }
                    ?.apply { list.addAll(this) }
            }
        }
        return list
    }

    fun getAllCoverFiles(): List<File> {
        val list: MutableList<File> = mutableListOf()
        COVER_STORAGES.forEach {
            if (it.canWrite()) {
                it.listFiles()
                    ?.filter { !it.name.startsWith("tmp_") }
                    ?.apply { list.addAll(this) }
            }
        }
        return list
    }

    /**
     * Free space is measured in whole MiB using integer division. 10.9 MiB free rounds down to 10
     * and fails, so at least 11 MiB is needed.
     */
    private fun File.isEnoughSpace() = (usableSpace / 1024 / 1024) > 10

}
