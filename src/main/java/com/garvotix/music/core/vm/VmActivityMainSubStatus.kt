/*
 * Decides which subscription-state screen the main activity shows: none, paused or stopped. Three
 * local broadcast receivers registered in init write this state into showSubPaused, and they are
 * unregistered in onCleared. closeClick returns the screen to NONE. checkClick refreshes the
 * status from the API, stores it on the current user, and closes the screen when Auth then reports
 * status 1.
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

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainSubStatus(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
) : AndroidViewModel(app) {

    // region Variables

    val showSubPaused = MutableLiveData<SubStateScreen>()

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * The code after withContext resumes on the main thread, so checkClick can set LiveData
     * directly.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val subPausedReceiver: BroadcastReceiver
    private val subStoppedReceiver: BroadcastReceiver
    private val authStateChangedReceiver: BroadcastReceiver

    // endregion


    // region Constructor

    init {
        // Starting at NONE means observers never receive a null state.
        showSubPaused.value = SubStateScreen.NONE

        subPausedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Neither of these two receivers reads the intent. Each is registered for a single
                // action, so any matching broadcast switches the screen.
                showSubPaused.value = SubStateScreen.PAUSED
            }
        }
        subStoppedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                showSubPaused.value = SubStateScreen.STOPPED
            }
        }
        authStateChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The screen changes only when the sender sets this extra to true. The status is
                // then read from Auth: 2 gives PAUSED and 3 gives STOPPED, while any other value
                // leaves the current screen as it is, without resetting it.
                if (intent.getBooleanExtra("KEY_SHOW_SUBSTATUS_NOTIFICATION", false)) {
                    when (Auth.getSubStatus()) {
                        2 -> showSubPaused.value = SubStateScreen.PAUSED
                        3 -> showSubPaused.value = SubStateScreen.STOPPED
                        else -> {}
                    }
                }
            }
        }

        // One filter per action, so each receiver maps to exactly one broadcast.
        var ifilter = IntentFilter()
        ifilter.addAction("ACTION_SHOW_SUBPAUSED")
        this.bm.registerReceiver(subPausedReceiver, ifilter)

        ifilter = IntentFilter()
        ifilter.addAction("ACTION_SHOW_SUBSTOPPED")
        this.bm.registerReceiver(subStoppedReceiver, ifilter)

        ifilter = IntentFilter()
        ifilter.addAction("MESSAGE_AUTH_STATE_CHANGED")
        this.bm.registerReceiver(authStateChangedReceiver, ifilter)
    }

    override fun onCleared() {
        bm.unregisterReceiver(subPausedReceiver)
        bm.unregisterReceiver(subStoppedReceiver)
        bm.unregisterReceiver(authStateChangedReceiver)
    }

    // endregion


    // region States

    enum class SubStateScreen {
        NONE, PAUSED, STOPPED
    }

    // endregion


    // region Behaviour

    fun closeClick() {
        // This only resets the screen state and leaves the stored subscription data alone.
        showSubPaused.value = SubStateScreen.NONE
    }

    fun checkClick() = uiScope.launch {
        withContext(bgDispatcher) {
            // Any exception from the fetch or the user update is caught and printed. A failed
            // refresh still reaches the status check below.
            try {
                val status = API.getSubStatus()

                // When no user is present, the fetched status is dropped.
                Auth.getUser()?.let {
                    it.setSubscriptionStatus(status)
                    Auth.setUser(it, false)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Runs on the main thread after the background step. For example, if the screen is PAUSED
        // and Auth now reports 1, it becomes NONE; any other value keeps the screen open.
        if (Auth.getSubStatus() == 1) {
            closeClick()
        }
    }

    // endregion
}
