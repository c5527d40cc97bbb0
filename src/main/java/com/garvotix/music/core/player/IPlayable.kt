package com.garvotix.music.core.player

import android.content.Context
import android.net.Uri

/**
 * Values a player item exposes for playback and its notification.
 */
interface IPlayable {

    val id : Int
    val uri: Uri
    val cover: String
    val isLiked: Boolean

    fun getNotificationTitle(context: Context): String
    fun getNotificationText(context: Context): String

}
