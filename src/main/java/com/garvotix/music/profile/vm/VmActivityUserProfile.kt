/*
 * Backs the user profile screen: it exposes the sign-in state, the cached user's subscription
 * fields, the shared player state and the settings actions. Subscription fetches and changes run
 * on an IO coroutine scope and never touch LiveData directly. Instead they post local broadcasts,
 * which the receiver handles on the main thread to update the cached user, Auth and the one-shot
 * events. The receiver is registered in init and unregistered in onCleared, so the broadcast round
 * trip works only while the ViewModel is alive.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.App
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus
import com.garvotix.music.core.data.legacy.entity.SubStatusType
import com.garvotix.music.core.data.legacy.entity.User
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.fcm.RegistrationJobIntentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Takes the broadcast manager used both to send and to receive the subscription messages, the
 * prefs for language and token flags, the navigation for screen changes, and the player controller
 * whose state LiveData is shared.
 */
class VmActivityUserProfile(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    private val navigation: Navigation,
    val playerController: PlayerController
): AndroidViewModel(app) {
    /**
     * API calls are launched here, off the main thread, and their outcomes come back only as
     * broadcasts.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /* Auth */
    val isAuthenticated = MutableLiveData<Boolean>()

    /* Subscription status */
    val subStatusNeedUpdate = SingleLiveEvent<Boolean>()

    /**
     * One-shot event for a status check started by the renew button that did not end in an active
     * subscription.
     */
    private val showCannotRenewSubscription = SingleLiveEvent<Boolean>()
    fun showCannotRenewSubscription(): LiveData<Boolean> = showCannotRenewSubscription

    /**
     * Carried in the GET_SUBSTATUS_RESULT extra; enums are Serializable, so they can travel in an
     * Intent.
     */
    enum class GetSubStatusResult {
        UNDEFINED,
        NO_INTERNET,
        SUCCESS,
        USER_NOT_FOUND,
        EMPTY_TOKEN
    }

    /* Subscription */
    private val subscriptionChangeState = SingleLiveEvent<ChangeSubscriptionState>()
    fun subscriptionChangeState(): LiveData<ChangeSubscriptionState> = subscriptionChangeState

    /* Player */
    val playerState: MutableLiveData<PlayerState> = playerController.playerState


    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                ACTION_GET_SUBSCRIPTION_STATUS_STARTED -> {                }
                ACTION_GET_SUBSCRIPTION_STATUS_ENDED -> {
                    // Only SUCCESS is acted on; NO_INTERNET, USER_NOT_FOUND, EMPTY_TOKEN and
                    // UNDEFINED are dropped without any UI signal.
                    val result = intent.getSerializableExtra(GET_SUBSTATUS_RESULT)
                    if (result == GetSubStatusResult.SUCCESS) {
                        // The status travels inside a nested Bundle stored under the same
                        // SUBSTATUS key it uses inside that Bundle.
                        val subStatus =
                            intent.getBundleExtra(SUBSTATUS)
                                .getSerializable(SUBSTATUS)
                                    as SubStatus?
                        val byRenewButton = intent.getBooleanExtra(BY_RENEW_BUTTON, false)
                        if (subStatus != null) {
                            // The status is stored in Auth first and the user is then reloaded, so
                            // getters such as currentSubscription read the new values.
                            Auth.setSubscriptionStatus(subStatus, false)
                            user = Auth.getUser()
                            subStatusNeedUpdate.value = true
                        }
                        // For example, a renew-button check that returns a status whose status
                        // field is not the ACTIVE_SUBSCRIPTION ordinal, or returns no status at
                        // all, shows the message.
                        if (byRenewButton &&
                            (subStatus == null || subStatus.status != SubStatusStatus.ACTIVE_SUBSCRIPTION.ordinal)
                        ) {
                            showCannotRenewSubscription.value = true
                        }
                    }
                }
                ACTION_CHANGE_SUBSCRIPTION_STATUS_STARTED -> {
                    subscriptionChangeState.value = ChangeSubscriptionState.IN_PROGRESS
                }
                ACTION_CHANGE_SUBSCRIPTION_STATUS_CANCELLED -> {
                    subscriptionChangeState.value = ChangeSubscriptionState.DONE
                }
                ACTION_CHANGE_SUBSCRIPTION_STATUS_ENDED -> {
                    // Both the need-update flag and DONE are set whatever the result; only the
                    // analytics call or the toast depends on SUCCESS.
                    val result =
                        intent.getSerializableExtra(CHANGE_SUBSCRIPTION_RESULT)
                                as SetSubStatusResult?
                    subStatusNeedUpdate.value = true
                    subscriptionChangeState.value = ChangeSubscriptionState.DONE
                    if (result == SetSubStatusResult.SUCCESS ) {
                        Analytics.Settings.subscriptionChangeRequest()
                    } else {
                        Toast.makeText(context, "Cannot change subscription type", Toast.LENGTH_SHORT).show()
                    }
                }
                "MESSAGE_AUTH_STATE_CHANGED" -> {
                    val newUser = Auth.getUser()
                    // Acts only when the presence of a user flips between signed out and signed
                    // in; a broadcast that leaves presence unchanged is ignored.
                    if ( (user!=null && newUser == null) || (user==null && newUser != null) ) {
                        user = newUser
                        if (user != null) {
                            // A newly signed-in user gets a status fetch that is not marked as
                            // coming from the renew button.
                            getSubscriptionStatus(false)
                            isAuthenticated.value = true
                        } else {
                            isAuthenticated.value = false
                        }
                    }
                }
            }
        }
    }

    override fun onCleared() {
        // Pairs with the registration at the end of init.
        bm.unregisterReceiver(receiver)
    }

    /**
     * Declared before init because property initializers and init blocks run in declaration order,
     * and init reads this value.
     */
    private var user: User? = Auth.getUser()

    init {
        if (this.user != null) {
            this.isAuthenticated.value = true
            // The fetch only launches here; its ENDED broadcast is handled later by the receiver.
            getSubscriptionStatus()
        } else {
            this.isAuthenticated.value = false
        }
        subStatusNeedUpdate.value = false
        showCannotRenewSubscription.value = false
        subscriptionChangeState.value = ChangeSubscriptionState.READY

        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_GET_SUBSCRIPTION_STATUS_STARTED)
        intentFilter.addAction(ACTION_GET_SUBSCRIPTION_STATUS_ENDED)
        intentFilter.addAction("MESSAGE_AUTH_STATE_CHANGED")
        intentFilter.addAction(ACTION_CHANGE_SUBSCRIPTION_STATUS_STARTED)
        intentFilter.addAction(ACTION_CHANGE_SUBSCRIPTION_STATUS_ENDED)
        intentFilter.addAction(ACTION_CHANGE_SUBSCRIPTION_STATUS_CANCELLED)
        // Subscribes to every action the when in onReceive handles, including the literal
        // auth-change action.
        bm.registerReceiver(this.receiver, intentFilter)
    }

    fun phone(): String? = user?.phone

    /* Current subscription */
    fun currentSubPeriodType(): String = user?.currentPeriodTime ?: ""

    fun trialEnd(): Long = user?.trialEnd ?: -1

    /**
     * With no user, both fields fall back to 0 before conversion.
     */
    fun currentSubscription(): Pair<SubStatusType, SubStatusStatus> =
        Pair(
            SubStatusType.fromInt(user?.subType ?: 0),
            SubStatusStatus.fromInt(user?.subStatus ?: 0)
        )

    /**
     * Always ends by broadcasting ENDED. API error code -3 maps to USER_NOT_FOUND, -5 maps to
     * EMPTY_TOKEN, and any other API code or exception maps to UNDEFINED.
     */
    fun getSubscriptionStatus(byRenewButton:Boolean=false): Job = ioScope.launch {
        bm.sendBroadcast(
            Intent(ACTION_GET_SUBSCRIPTION_STATUS_STARTED)
        )

        val res = Intent(ACTION_GET_SUBSCRIPTION_STATUS_ENDED)
        try {
            val subStatus = API.getSubStatus()
            res.putExtra(
                SUBSTATUS,
                Bundle().also {
                    it.putSerializable(SUBSTATUS, subStatus)
                }
            )
            res.putExtra(GET_SUBSTATUS_RESULT, GetSubStatusResult.SUCCESS)
        } catch (e: NetworkUnavaliableException) {
            res.putExtra(GET_SUBSTATUS_RESULT, GetSubStatusResult.NO_INTERNET)
        } catch (e: ApiErrorException) {
            when (e.errorcode) {
                -3 -> {
                    res.putExtra(GET_SUBSTATUS_RESULT, GetSubStatusResult.USER_NOT_FOUND)
                }
                -5 -> {
                    res.putExtra(GET_SUBSTATUS_RESULT, GetSubStatusResult.EMPTY_TOKEN)
                }
                else ->
                    res.putExtra(GET_SUBSTATUS_RESULT,  GetSubStatusResult.UNDEFINED)
            }
        } catch (e: Exception) {
            res.putExtra(GET_SUBSTATUS_RESULT,  GetSubStatusResult.UNDEFINED)
        }
        // The extra is added only when true; the receiver reads it with a default of false, so its
        // absence means false.
        if (byRenewButton) {
            res.putExtra(BY_RENEW_BUTTON, byRenewButton)
        }
        bm.sendBroadcast(res)
    }

    /* All available subscriptions */
    fun availableSubscriptions(): List<SubPrice>? =
        user?.availableChanges?.let {
            if (it.isEmpty()) {
                null
            } else {
                user?.prices?.map {
                    SubPrice(
                        it.key,
                        it.value
                    )
                }?.sortedBy {
                    it.price
                }?.toList()
            }
        }

    fun monthlySubscriptionBenefit(): Int {
        user?.prices?.let {
            // Missing keys count as 0. For example, day=15 and month=300 give 30*15-300=150, while
            // day=10 and month=300 give 0 because the result is clamped at zero.
            val monthBenefit = 30 * (it["day"] ?: 0) - (it["month"] ?: 0)
            return if (monthBenefit > 0) monthBenefit else 0
        }
        return 0
    }

    fun language(): String = prefs.getLanguage()

    /**
     * Stores the language, reports it, and reapplies the locale through the application object,
     * which must be an App for the cast to succeed. It then restarts FCM registration and marks
     * the topic as not subscribed.
     */
    fun setLanguage(context: Context, lang:String) {
        prefs.setLanguage(lang)
        Analytics.setLocale(lang)
        Analytics.Settings.languageChanged()
        (context.applicationContext as App).also {
            it.applyLocale()
        }
        RegistrationJobIntentService.startRegistration(context, prefs)
        prefs.setTopicSubscribed(false)
    }

    /**
     * Clears the signed-in user, resets the token-sent flag and wipes the database, then starts a
     * data update for the signed-out state.
     */
    fun logout() {
        Auth.setUser(null, false)
        prefs.setGCMTokenSended(false)
        DB.instance().clear()
        DataUpdaterService.startUpdate(getApplication())
    }

    fun login() {
        Auth.performActionForAllowCollection()
    }

    /**
     * selectSubscription produces only SUCCESS and ERROR.
     */
    enum class SetSubStatusResult {
        UNDEFINED,
        SUCCESS,
        ERROR
    }

    /**
     * READY is set in init, IN_PROGRESS on STARTED, and DONE on both CANCELLED and ENDED.
     */
    enum class ChangeSubscriptionState {
        UNDEFINED,
        READY,
        IN_PROGRESS,
        DONE
    }

    /**
     * The UI calls this after reacting to subStatusNeedUpdate so that the same update is not
     * handled again.
     */
    fun subscriptionStatusUpdated() {
        subStatusNeedUpdate.value = false
    }

    fun selectSubscription(newSub: SubPriceType): Job = ioScope.launch {
            bm.sendBroadcast(Intent(ACTION_CHANGE_SUBSCRIPTION_STATUS_STARTED))
            // The current period string is compared with the enum's name; if they match, no API
            // call is made and the state goes straight to DONE through CANCELLED.
            if (currentSubPeriodType() == newSub.toString()) {
                bm.sendBroadcast(Intent(ACTION_CHANGE_SUBSCRIPTION_STATUS_CANCELLED))
            } else {
                val intent = Intent(ACTION_CHANGE_SUBSCRIPTION_STATUS_ENDED)
                val res = try {
                    val err = API.changeSubscriptionType(newSub.toString())
                    // An API code of 0 means success; any other code is logged and reported as
                    // ERROR.
                    if (err == 0) {
                        // This launches a separate job that is not awaited, so the change's ENDED
                        // broadcast can arrive before the refreshed status.
                        getSubscriptionStatus()  // wait for ACTION_GET_SUBSCRIPTION_STATUS_ENDED with updated Auth
                        SetSubStatusResult.SUCCESS
                    } else {
                        Timber.e("Cannot change subscription type, error code: $err")
                        SetSubStatusResult.ERROR
                    }
                } catch (e: Exception) {
                    SetSubStatusResult.ERROR
                }
                intent.putExtra(CHANGE_SUBSCRIPTION_RESULT, res)
                bm.sendBroadcast(intent)
            }
        }

    /**
     * The three navigation methods below only forward to Navigation and hold no state.
     */
    fun showAbout() {
        navigation.showAbout()
    }

    fun showFeedback() {
        navigation.showFeedback()
    }

    fun selectGenres() {
        navigation.showSelectGenres()
    }

    /**
     * Action names and extra keys shared by the senders and the receiver in this class; the
     * auth-change action is written as a literal in both places instead.
     */
    companion object {
        private const val ACTION_GET_SUBSCRIPTION_STATUS_STARTED = "ACTION_GET_SUBSCRIPTION_STATUS_STARTED"
        private const val ACTION_GET_SUBSCRIPTION_STATUS_ENDED = "ACTION_GET_SUBSCRIPTION_STATUS_ENDED"
        private const val ACTION_CHANGE_SUBSCRIPTION_STATUS_STARTED = "ACTION_CHANGE_SUBSCRIPTION_STATUS_STARTED"
        private const val ACTION_CHANGE_SUBSCRIPTION_STATUS_ENDED = "ACTION_CHANGE_SUBSCRIPTION_STATUS_ENDED"
        private const val ACTION_CHANGE_SUBSCRIPTION_STATUS_CANCELLED = "ACTION_CHANGE_SUBSCRIPTION_STATUS_CANCELLED"
        private const val GET_SUBSTATUS_RESULT = "GET_SUBSTATUS_RESULT"
        private const val CHANGE_SUBSCRIPTION_RESULT = "CHANGE_SUBSCRIPTION_RESULT"
        private const val SUBSTATUS = "SUBSTATUS"
        private const val BY_RENEW_BUTTON="BY_RENEW_BUTTON"
    }
}
