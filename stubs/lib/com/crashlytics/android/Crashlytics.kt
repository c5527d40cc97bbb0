// Stand-in for Crashlytics (com.crashlytics.android): not served by any registry reachable here.
// Written from this app's callers; only the members they use. Reports go to android.util.Log.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun log(message: String?) {
            Log.i(TAG, message ?: "null")
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            // Only logs; real Crashlytics records a non-fatal event for upload.
            Log.e(TAG, "non-fatal: $throwable", throwable)
        }
    }
}
