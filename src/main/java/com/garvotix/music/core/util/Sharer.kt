/*
 * Asks the app to share a track, artist, album or selection. Each call logs an analytics event for
 * the item's type, then hands the item to whichever local receiver listens for ACTION_SHARE.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.IShare
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track

/**
 * Интерфейс вызывает шаринг
 */
class Sharer(val bm: LocalBroadcastManager, val context: Context) {

	companion object {
		val ACTION_SHARE = "ACTION_SHARE"
		val DATA_SHARE_CONTENT = "DATA_SHARE_CONTENT"
	}

	fun share(track: IShare) {

		// Other IShare types log no event but are still broadcast.
		when (track) {
			is Track -> Analytics.Functional.shared(DataType.TRACK, track.shareId)
			is People -> Analytics.Functional.shared(DataType.ARTIST, track.shareId)
			is Album -> Analytics.Functional.shared(DataType.ALBUM, track.shareId)
			is Selection -> Analytics.Functional.shared(DataType.SELECTION, track.shareId)
		}

		val intent = Intent(ACTION_SHARE)
		// The cast requires every shared item to also be Parcelable.
		intent.putExtra(DATA_SHARE_CONTENT, track as Parcelable)
		bm.sendBroadcast(intent)
	}

}
