/*
 * Keeps a three-state connection mode in LiveData and recomputes it from network status and the
 * offline preference. It recomputes at construction, on resume(), and whenever one of three local
 * broadcasts arrives. The receiver is registered in init and unregistered in onCleared, which ties
 * its lifetime to the ViewModel.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils

import org.koin.standalone.KoinComponent

/**
 * Переключение режимов происходит в основном с помощью объектов класса
 * [NetworkUtils]
 * */
class VmNoInternet(
    val app: Application,
    val bm: LocalBroadcastManager,
    val networkUtils: NetworkUtils,
    private val prefs: Prefs
) : AndroidViewModel(app), KoinComponent {

    /**
     * Never left empty after construction, because init fills it before any observer can attach.
     */
    val internetMode = MutableLiveData<ConnectionMode>()

    /**
     * Слушатель событий о текущем состоянии приложения
     * CONNECTED/NO_INTERNET
     * */
    private val connectivityReceiver = object : BroadcastReceiver() {
        // The intent's action is ignored, so any of the three registered actions triggers the same
        // full recomputation.
        override fun onReceive(context: Context, intent: Intent) {

            resetModeValue()

        }
    }

    init {

        resetModeValue()

        val intentFilter = IntentFilter()

        intentFilter.addAction("ACTION_CONNECTED")
        intentFilter.addAction("ACTION_DISCONNECTED")
        intentFilter.addAction(Prefs.ONLINE_OFFLINE_CHANGED)

        bm.registerReceiver(connectivityReceiver, intentFilter)

    }


    override fun onCleared() {

        bm.unregisterReceiver(connectivityReceiver)

    }

    private fun resetModeValue() {

        internetMode.value = when {

            // Lack of connectivity wins over the preference: with no network the mode is
            // NO_INTERNET even when the offline flag is set, so OFFLINE_MODE only appears while
            // connected.
            !networkUtils.isConnected -> ConnectionMode.NO_INTERNET

            prefs.isOffline -> ConnectionMode.OFFLINE_MODE

            else -> {

                ConnectionMode.CONNECTED

            }

        }

        // Analytics gets true for both OFFLINE_MODE and NO_INTERNET, so the two states look the
        // same there, with the Wi-Fi flag passed beside it.
        Analytics.GlobalEventProperties.setConnectionMode(
            internetMode.value != ConnectionMode.CONNECTED,
            networkUtils.isConnectedViaWifi
        )

    }

    fun resume() {
        // Status is refreshed first so that the recomputed mode reflects it; the broadcast and
        // init paths recompute without refreshing.
        networkUtils.refreshStatus()
        resetModeValue()
    }

    enum class ConnectionMode {
        CONNECTED,
        OFFLINE_MODE,
        NO_INTERNET
    }

}
