package com.garvotix.music.core.util

import timber.log.Timber

/**
 * A tree which does nothing
 */
class ReleaseTree : Timber.Tree() {
	/**
	 * Discards every message, so nothing logged through this tree reaches output.
	 */
	override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
		// do nothing
	}
}
