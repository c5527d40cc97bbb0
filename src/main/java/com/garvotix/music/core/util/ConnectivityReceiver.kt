/*
 * Turns system connectivity broadcasts into in-app ones: it refreshes NetworkUtils, sends a local
 * ACTION_CONNECTED or ACTION_DISCONNECTED broadcast, and on connection starts both sync services.
 */
package com.garvotix.music.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService
import com.garvotix.music.core.data.legacy.SyncService

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ConnectivityReceiver : BroadcastReceiver(), KoinComponent {

    private val networkUtils: NetworkUtils by inject()
    private val bm: LocalBroadcastManager by inject()

    companion object {
        const val ACTION_CONNECTED = "ACTION_CONNECTED"
        const val ACTION_DISCONNECTED = "ACTION_DISCONNECTED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Refresh first so isConnected reflects the network at this broadcast rather than a stale
        // value.
        networkUtils.refreshStatus()
        if (networkUtils.isConnected) {
            bm.sendBroadcast(Intent(ACTION_CONNECTED))
            // The application context is passed because the receiver's own context is only valid
            // during onReceive.
            LikesAndPlaylistsSyncService.startSync(context.applicationContext)
            SyncService.startSync(context.applicationContext)
        } else bm.sendBroadcast(Intent(ACTION_DISCONNECTED))
    }
}
