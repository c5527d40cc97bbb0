/*
 * Backs the bonus screen: it loads the current bonus status as soon as it is created and activates
 * the bonus on request. Each operation sets its state to IN_PROGRESS on the main thread, runs the
 * API call on the IO dispatcher, then resumes on the main thread to publish the outcome. A
 * successful result is written to bonusStatus and saved through prefs before the state becomes
 * SUCCESS.
 */
package com.garvotix.music.bonus.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.BonusStatus
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmBonus(
        val app: Application,
        val bm: LocalBroadcastManager,
        val prefs: Prefs
) : AndroidViewModel(app) {

    companion object {
        const val BONUS_RULES_URL = "https://bonus-portal.example/about/rules4g"
    }

    /**
     * The mutable holders stay private, and views observe them only through the read-only LiveData
     * getters below.
     */
    private val bonusStatus = MutableLiveData<BonusStatus>()
    private val errorMessage = SingleLiveEvent<String>()
    private val getBonusStatusState = MutableLiveData<GetBonusState>()
    private val activationState = MutableLiveData<ActivationState>()

    fun bonusStatus(): LiveData<BonusStatus> {
        return bonusStatus
    }

    fun errorMessage(): LiveData<String> {
        return errorMessage
    }

    fun getBonusStatusState(): LiveData<GetBonusState> {
        return getBonusStatusState
    }

    fun activationState(): LiveData<ActivationState> {
        return activationState
    }

    private val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * A NOT_AUTHORIZED result sets only the state and posts no error message. Every other failure
     * posts result.message before FAILED, so observers get the message first.
     */
    fun checkCurrentBonusStatus() = uiScope.launch {
        getBonusStatusState.value = GetBonusState.IN_PROGRESS

        val result = withContext(bgDispatcher) {
            API.getBonusStatus()
        }

        if (result.isSuccessed) {
            val status = result.value as BonusStatus
            bonusStatus.value = status
            prefs.setBonusStatus(status)
            getBonusStatusState.value = GetBonusState.SUCCESS
        } else {
            if (result.resultCode == ApiResultCode.NOT_AUTHORIZED)
                getBonusStatusState.value = GetBonusState.NOT_AUTHORIZED
            else {
                errorMessage.value = result.message
                getBonusStatusState.value = GetBonusState.FAILED
            }
        }
    }

    fun activateBonus() = uiScope.launch {
        Analytics.Beeline4gBonus.activateBonus()

        activationState.value = ActivationState.IN_PROGRESS
        val result = withContext(bgDispatcher) {
            API.activateBonus()
        }
        // The value is cast as nullable before the success check, but it is written to bonusStatus
        // and prefs only when the call succeeded.
        val status = result.value as BonusStatus?
        if (result.isSuccessed) {
            bonusStatus.value = status
            prefs.setBonusStatus(status)
            activationState.value = ActivationState.SUCCESS
        } else {
            errorMessage.value = result.message
            activationState.value = ActivationState.FAILED
        }
    }


    enum class GetBonusState {
        UNDEFINED,
        IN_PROGRESS,
        SUCCESS,
        NOT_AUTHORIZED,
        FAILED
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below uiScope and
     * bgDispatcher. Placed above them, the launch would find the scope not yet initialized.
     */
    init {
        checkCurrentBonusStatus()
    }


    enum class ActivationState {
        UNDEFINED,
        IN_PROGRESS,
        SUCCESS,
        FAILED
    }

}
