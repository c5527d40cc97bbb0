/*
 * Keeps cached connectivity flags and broadcasts the scroll offset when the app is offline.
 * Construction registers a local receiver for two action strings and then reads the state once, so
 * the flags are filled from the start. Each later matching broadcast, or a direct call to
 * refreshStatus, reads them again from ConnectivityManager.
 */
package com.garvotix.music.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs

class NetworkUtils(val context: Context, val prefs: Prefs,
                   val bm: LocalBroadcastManager) {

    /**
     * The intent is not inspected, so either registered action triggers the same full refresh.
     */
    private val networkStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshStatus()
    }

    var isConnectedViaWifi = false
        private set
    var isConnected = false
        private set

    init {
        IntentFilter().apply {
            addAction("ACTION_CONNECTED")
            addAction("ACTION_DISCONNECTED")
            bm.registerReceiver(networkStatusReceiver, this)
        }
        refreshStatus()
    }

    /**
     * With no active network both flags become false. isConnectedViaWifi depends only on the
     * network type, not on whether that network is connected.
     */
    fun refreshStatus() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        isConnectedViaWifi = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
        isConnected = activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Sends only for a nonzero scrollY while prefs.isOffline is set or there is no connection. For
     * example, scrollY 120 while connected and online sends nothing.
     */
    fun showInternetModeMessage(scrollY: Int) {
        if ((prefs.isOffline || !isConnected) && scrollY != 0) {
            val intent = Intent(ACTION_SCROLL).apply {
                putExtra(EXTRA_SCROLL_Y, scrollY)
            }
            bm.sendBroadcast(intent)
        }
    }

    companion object {
        val ACTION_SCROLL = "ACTION_SCROLL"
        val EXTRA_SCROLL_Y = "EXTRA_SCROLL_Y"
    }

}
