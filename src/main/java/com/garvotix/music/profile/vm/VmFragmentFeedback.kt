/*
 * Runs a feedback form that needs a phone number and a message before it can send. Each setter and
 * each connection change recomputes feedbackState. The state is READY only when the phone has
 * exactly digitsCount digits, the message is not blank, the app is not offline and the network is
 * connected. sendFeedback posts the form in the background and moves the state through SENDING to
 * DONE or ERROR.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import android.text.TextUtils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class VmFragmentFeedback(val app: Application, val bm: LocalBroadcastManager, val prefs: Prefs) :
        AndroidViewModel(app), KoinComponent {
    enum class FeedbackState {
        UNDEFINED, NOT_READY, READY, SENDING, DONE, ERROR
    }

    private val networkUtils: NetworkUtils by inject()

    fun feedbackState(): LiveData<FeedbackState> = feedbackState
    internal val feedbackState = MutableLiveData<FeedbackState>()
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher = Dispatchers.IO
    private var feedbackPhone = ""
    private var feedbackMessage = ""

    fun setFeedbackPhone(phone: ArrayList<Int>) {
        // Digits beyond digitsCount are dropped. For example, [9,1,2] joins to "912". A shorter
        // list leaves the phone too short, so the state stays NOT_READY.
        feedbackPhone = TextUtils.join("", phone.take(PhoneChecker.digitsCount.toInt()))
        checkIfReady()

    }

    fun getFeedbackPhone() = feedbackPhone

    fun setMessage(message: String) {
        feedbackMessage = message
        checkIfReady()
    }

    private fun checkIfReady() {
        // Every one of the four conditions must hold. If any fails, the state becomes NOT_READY.
        feedbackState.value = if (feedbackPhone.length == PhoneChecker.digitsCount.toInt() && feedbackMessage.isNotBlank() && !prefs.isOffline() && networkUtils.isConnected)
            FeedbackState.READY else FeedbackState.NOT_READY
    }

    fun sendFeedback(): Job = uiScope.launch {
        // Sending is allowed from ERROR so the user can retry. While the state is SENDING or DONE,
        // a new request is not started.
        if (feedbackState.value != FeedbackState.READY && feedbackState.value != FeedbackState.ERROR) return@launch
        // Only the phone and message are rechecked here. The offline flag and connectivity are not
        // checked again before sending.
        if (feedbackPhone.length != PhoneChecker.digitsCount.toInt() || feedbackMessage.isBlank()) return@launch
        Analytics.Settings.feedbackButtonPressed()
        feedbackState.value = FeedbackState.SENDING
        val state = withContext(bgDispatcher) {
            // The boolean result alone decides whether the state becomes DONE or ERROR.
            API.feedback("user", "feedback@app.example", feedbackPhone, "обращение через форму обратной связи", feedbackMessage)
        }
        if (state) {
            feedbackState.value = FeedbackState.DONE
            prefs.setFeedbackSent(true)
            Analytics.Settings.feedbackSent()
        } else
            feedbackState.value = FeedbackState.ERROR
    }

    /**
     * When the connection comes back, readiness is recomputed from the current inputs. This
     * replaces any state already set, including DONE.
     */
    fun onConnectionChanged(available: Boolean) {
        if (available)
            checkIfReady()
        else
            feedbackState.value = FeedbackState.NOT_READY
    }
}
