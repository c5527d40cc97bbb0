/*
 * Holds the splash until two startup tasks finish: the remote config fetch through ABTestHelper
 * and the bonus status lookup. Each task sets its own flag to true when done. readyToStart
 * mediates both flags and re-evaluates on every change. Both tasks start in init.
 */
package com.garvotix.music.splash.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.analytics.ABTestHelper
import com.garvotix.music.core.data.BonusStatus
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivitySplash(val app: Application, val prefs: Prefs) : AndroidViewModel(app) {

    private val _readyToStart = MediatorLiveData<Boolean>()
    val readyToStart: LiveData<Boolean> = _readyToStart

    private val _remoteConfigFetched = MutableLiveData<Boolean>()
    private val _bonusStatusGot = MutableLiveData<Boolean>()

    private val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    init {
        _readyToStart.addSource(_remoteConfigFetched) { refreshStatus() }
        _readyToStart.addSource(_bonusStatusGot) { refreshStatus() }
        ABTestHelper.tryFetchRemoteConfig({ _remoteConfigFetched.value = true })
        getBonusStatus()
    }

    // The bonus status is only requested for the BEELINE build; other builds skip it.
    private fun getBonusStatus() = uiScope.launch {
        if(BuildConfig.COMPANY != CompanyName.BEELINE) {
            _bonusStatusGot.value = true
            return@launch
        }
        val newStatus = withContext(bgDispatcher) { API.getBonusStatus(10) }
        if (newStatus.isSuccessed)
            prefs.bonusStatus = newStatus.value as BonusStatus
        // This is set even when the request fails, so a failed lookup still lets the splash end,
        // and prefs keep their previous bonus status.
        _bonusStatusGot.value = true
    }

    private fun refreshStatus() {
        // Both flags start null and are only ever set to true. The result is false while one task
        // is pending (true vs null) and true once both are done.
        _readyToStart.value = _bonusStatusGot.value == _remoteConfigFetched.value
    }

}
