/*
 * Decides whether a network-dependent action should be blocked and tells the user why with a
 * custom toast. Both public checks test connectivity first and then the offline-mode preference,
 * returning true and showing a toast when either one blocks. The playable variant adds a line
 * about downloaded content and shows the toast for longer. showToast makes sure the toast runs on
 * the main thread.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.os.Looper
import android.widget.Toast

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InternetModeUtils(val context: Context, val prefs: Prefs, val networkUtils: NetworkUtils) {

    /**
     * Used only to move toasts onto the main thread when the caller is on another thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * If device has no internet connection or Offline mode is turn on then return TRUE otherwise FALSE.
     * Shows toast about no internet or offline mode.
     */
    fun showInternetModeToastIfNeed(): Boolean {
        // Connectivity is checked before offline mode, so when both hold only the no-internet
        // message is shown.
        return if (!networkUtils.isConnected) {
            val internetToastStrings = arrayListOf<String?>(context.getString(R.string.label_no_internet))
            showToast(internetToastStrings, Toast.LENGTH_SHORT)
            true
        } else if (prefs.isOffline) {
            val offlineToastStrings = arrayListOf<String?>(context.getString(R.string.label_offline_mode))
            showToast(offlineToastStrings, Toast.LENGTH_SHORT)
            true
        } else false
    }

    /**
     * Same check order as above; a false result means the caller may proceed with playback.
     */
    fun showInternetModeToastForPlayableIfNeed(): Boolean {
        return if (!networkUtils.isConnected) {
            val internetToastStrings =
                arrayListOf<String?>().apply {
                    add(context.getString(R.string.label_no_internet))
                    add(context.getString(R.string.label_only_downloaded_available))
                }
            showToast(internetToastStrings, Toast.LENGTH_LONG)
            true
        } else if (prefs.isOffline) {
            val offlineToastStrings =
                arrayListOf<String?>().apply {
                    add(context.getString(R.string.label_offline_mode))
                    add(context.getString(R.string.label_only_downloaded_available))
                }
            showToast(offlineToastStrings, Toast.LENGTH_LONG)
            true
        } else false
    }

    private fun showToast(strings: ArrayList<String?>, duration: Int) {
        // On the main thread the toast shows synchronously; otherwise it is launched on the main
        // dispatcher and may appear after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ToastUtils.showCustomToastWithPadding(context, strings, duration)
        } else {
            uiScope.launch {
                ToastUtils.showCustomToastWithPadding(context, strings, duration)
            }
        }
    }
}
