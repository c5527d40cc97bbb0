/*
 * Runs a multi-screen sign-in flow: it walks a per-build list of screens, checks a phone number,
 * requests and verifies a four-digit SMS code, and can sign in with a stored or fetched MSISDN
 * hash. Network work runs in coroutines, mostly on the IO dispatcher, and reports back through
 * local broadcasts. authActionsReceiver handles those broadcasts on the main thread and updates
 * the LiveData the UI observes. moveToNextScreen is the one step that advances the flow, skipping
 * screens whose data or preconditions make them unnecessary. A 30 second countdown starts after
 * each code request, and saveState/restoreState carry the inputs, screen and timer across
 * recreation.
 */
package com.garvotix.music.auth.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.analytics.ABTestHelper
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.HashCheckResult
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.SubPrice
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.data.legacy.entity.User
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.fcm.RegistrationJobIntentService
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.fabric.sdk.android.Fabric
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * bm carries every internal event; the receiver is registered on it in init and unregistered in
 * onCleared, so broadcasts sent after clearing reach no handler.
 */
class VmAuth(val app: Application,
             val bm: LocalBroadcastManager,
             val prefs: Prefs,
             val context: Context) : AndroidViewModel(app), KoinComponent {

    companion object {
        /**
         * Chosen once per build from BuildConfig.COMPANY when the companion is first used. Each
         * list begins with NONE, the starting screen, so the first moveToNextScreen call in init
         * lands on the second entry. Two lists end on PASSWORD and one on WELCOME; finishing
         * happens after whichever is last.
         */
        private val screensOrder: ArrayList<Screen> =
            when (BuildConfig.COMPANY) {
                CompanyName.TCELL,
                CompanyName.MEGAFON,
                CompanyName.ZETMOBILE -> arrayListOf(
                    Screen.NONE,
                    Screen.WELCOME,
                    Screen.PHONE,
                    Screen.PASSWORD
                )
                CompanyName.KCELL -> arrayListOf(
                    Screen.NONE,
                    Screen.WELCOME,
                    Screen.HEADER_ENRICHMENT_CHECK,
                    Screen.HEADER_ENRICHMENT_AUTH,
                    Screen.PHONE,
                    Screen.SELECT_SUBSCRIPTION,
                    Screen.PASSWORD
                )
                CompanyName.BEELINE,
                CompanyName.DEVELOP -> arrayListOf(
                    Screen.NONE,
                    Screen.HEADER_ENRICHMENT_CHECK,
                    Screen.HEADER_ENRICHMENT_AUTH,
                    Screen.PHONE,
                    Screen.SELECT_SUBSCRIPTION,
                    Screen.PASSWORD,
                    Screen.WELCOME
                )
                // This value and the next one throw during companion initialization, so no VmAuth
                // can be created in those builds.
                CompanyName.MOBICOM -> throw NotImplementedError()
                CompanyName.NONE -> throw Exception("Unknown CompanyName")
            }

        /**
         * True only for the list whose last entry is WELCOME, where accepting the rules is the
         * final step before finishing.
         */
        fun welcomeIsLast(): Boolean {
            return screensOrder.isNotEmpty() && screensOrder.last() == Screen.WELCOME
        }

        /**
         * Action names for the local broadcasts that carry results from the coroutines back to
         * authActionsReceiver; each one must also be added to the filter in init or it is never
         * delivered.
         */
        private const val ACTION_CHECK_PHONE_STARTED = "ACTION_CHECK_PHONE_STARTED"
        private const val ACTION_CHECK_PHONE_FINISHED = "ACTION_CHECK_PHONE_FINISHED"
        /**
         * Extra keys: phone and password results travel as PhoneCheckResult values, the IP as a
         * string and the subscription description as a SubStatus.
         */
        private const val CHECK_PHONE_RESULT = "CHECK_PHONE_RESULT"

        private const val ACTION_CHECK_PASSWORD_START = "ACTION_CHECK_PASSWORD_START"
        private const val ACTION_CHECK_PASSWORD_FINISHED = "ACTION_CHECK_PASSWORD_FINISHED"
        private const val CHECK_PASSWORD_RESULT = "CHECK_PASSWORD_RESULT"
        private const val CHECK_PASSWORD_CURRENT_IP = "CHECK_PASSWORD_CURRENT_IP"

        private const val ACTION_START_HE_SUBSCRIPTION_SELECT = "ACTION_START_HE_SUBSCRIPTION_SELECT"

        private const val ACTION_HE_CHECK_FINISHED = "ACTION_HE_CHECK_FINISHED"

        private const val ACTION_HE_AUTH_FINISHED = "ACTION_HE_AUTH_FINISHED"

        private const val SUBSCRIPTIONS_DESCRIPTION = "SUBSCRIPTIONS_DESCRIPTION"

        /**
         * Both typed and SMS-delivered codes are checked only once exactly this many digits are
         * present.
         */
        private const val requiredPasswordLength = 4
    }

    /**
     * One second, used three ways: the pause before moving on after a successful check, the
     * countdown tick interval, and the divisor that turns remaining milliseconds into seconds.
     */
    private val DELAY = 1000L

    enum class Screen {
        PHONE,
        SELECT_SUBSCRIPTION,
        PASSWORD,
        NOT_KCELL,
        WELCOME,
        HEADER_ENRICHMENT_CHECK,
        HEADER_ENRICHMENT_AUTH,
        NONE
    }

    /**
     * Set only by the receiver after a successful phone check or by handleMsisdnHashCheck; while
     * null, moveToNextScreen skips SELECT_SUBSCRIPTION.
     */
    var subscriptions: SubStatus? = null
        private set

    /**
     * The 4 is initial capacity, not size, so the list starts empty.
     */
    private var password = ArrayList<Int>(4)
    /**
     * Atomic because checkPassword sets it on an IO thread while backPressed reads it on the main
     * thread; while true, back on the PASSWORD screen does nothing.
     */
    private val isCheckingPassword = AtomicBoolean(false)

    /**
     * Every list starts with NONE, so this starts as NONE. It can run ahead of currentScreen,
     * because skipped screens are written here without being published.
     */
    private var currentScreenInternal : Screen = screensOrder.first()
    private val currentScreen = MutableLiveData<Screen>()

    private val noInternet = SingleLiveEvent<Boolean>()

    private var phoneNumber = ArrayList<Int>()

    /**
     * Outcome of a phone, password or code check, passed as a broadcast extra. The error values
     * come from mapping API error codes in checkNumber and checkPassword.
     */
    enum class PhoneCheckResult {
        UNDEFINED, SUCCESS, NOT_CUSTOMER, WRONG_PASSWORD, NO_INTERNET, ERROR_VIA_MSISDN, WRONG_PHONE_FORMAT, TOO_MANY_ATTEMPTS
    }

    enum class CheckPhoneStatus {
        NONE, ENTERING, CHECKING, ACCEPTED, NO_INTERNET
    }

    /**
     * setPhoneNumber accepts input only while this is ENTERING.
     */
    private val currentCheckPhoneState = MutableLiveData<CheckPhoneStatus>()

    enum class CheckPasswordStatus {
        NONE, ENTERING, CHECKING, ACCEPTED, DECLINED, NO_INTERNET
    }

    /**
     * IN_PROGRESS only while the request in requestPassword is outstanding; its finally block
     * always returns it to NONE.
     */
    enum class RequestPasswordState {
        NONE, IN_PROGRESS
    }

    private val requestPasswordState = MutableLiveData(RequestPasswordState.NONE)

    private val currentCheckPasswordState = MutableLiveData<CheckPasswordStatus>()

    /**
     * Whole seconds left on the countdown, 0 when stopped.
     */
    internal val passwordProgressTime = MutableLiveData<Int>()

    private val showAuthError = SingleLiveEvent<Boolean>()

    private val codeReceived = SingleLiveEvent<Boolean>()

    /**
     * Set when the flow moves past the last screen, or when back is pressed on WELCOME.
     */
    private val finish = SingleLiveEvent<Boolean>()

    private val haveBeenAuthorized = SingleLiveEvent<Boolean>()

    /**
     * True while the countdown runs; also forced false when a check fails in a way that reopens
     * input or when back leaves the PASSWORD screen.
     */
    internal var isTimerRunning = MutableLiveData<Boolean>()

    internal val bgDispatcher = Dispatchers.IO

    /**
     * Scope for the phone check, password check and code request; these report by broadcast or
     * postValue rather than setting LiveData values directly.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Local broadcasts are delivered on the main thread, so each branch may set LiveData values
     * and create main-looper Handlers directly.
     */
    private val authActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CHECK_PHONE_STARTED -> currentCheckPhoneState.value = CheckPhoneStatus.CHECKING
                ACTION_CHECK_PHONE_FINISHED -> handleCheckPhoneFinished(intent)
                ACTION_CHECK_PASSWORD_START -> currentCheckPasswordState.value = CheckPasswordStatus.CHECKING
                ACTION_CHECK_PASSWORD_FINISHED -> handleCheckPasswordFinished(intent)
                "ACTION_SMS_RECEIVED" -> {
                    Analytics.Auth.passwordReceivedSMS()
                    val code = intent.getStringExtra("EXTRA_SMS_CODE")
                    // Keeps only the digits of the message text, so separators and surrounding
                    // words do not matter. Example: "code 12-34" gives [1, 2, 3, 4], which has the
                    // required length and is checked at once; any other digit count is ignored.
                    val parsedCode = ArrayList(code.filter { it.isDigit() }.map { it.toString().toInt() })

                    if (parsedCode.size == requiredPasswordLength) {
                        currentCheckPasswordState.value = CheckPasswordStatus.CHECKING
                        // Replaces any partly typed code, and the current screen is not checked
                        // first.
                        password = parsedCode
                        codeReceived.value = true
                        checkPassword()
                    }
                }
                // A valid hash was found by checkMsisdnHash; next comes either subscription
                // selection or immediate hash sign-in.
                ACTION_HE_CHECK_FINISHED -> handleMsisdnHashCheck()
                // Ends header enrichment whether or not a user was signed in; clearing heInProcess
                // makes moveToNextScreen skip HEADER_ENRICHMENT_AUTH and lets a manual
                // subscription choice advance normally.
                ACTION_HE_AUTH_FINISHED -> {
                    heInProcess = false
                    moveToNextScreen()
                }
                // Shows the selection screen directly, outside the screen order; a manual choice
                // there goes on to HEADER_ENRICHMENT_AUTH while heInProcess is true.
                ACTION_START_HE_SUBSCRIPTION_SELECT -> setCurrentScreen(Screen.SELECT_SUBSCRIPTION)
                else -> { }
            }
        }

        // Results other than SUCCESS and NOT_CUSTOMER reopen input by setting ENTERING first, so
        // the user can change the number after an error, a lost connection or a rejected format.
        private fun handleCheckPhoneFinished(intent: Intent) {
            val result = intent.getSerializableExtra(CHECK_PHONE_RESULT)
            if (result != PhoneCheckResult.SUCCESS && result != PhoneCheckResult.NOT_CUSTOMER) currentCheckPhoneState.value = CheckPhoneStatus.ENTERING

            when {
                // ACCEPTED stays shown for DELAY before the screen changes; the Handler posts to
                // the main looper because the receiver runs there.
                result == PhoneCheckResult.SUCCESS -> {
                    Analytics.Auth.phoneValidated()
                    currentCheckPhoneState.value = CheckPhoneStatus.ACCEPTED

                    // Null when checkNumber attached no description, which makes moveToNextScreen
                    // skip the selection screen.
                    subscriptions = intent.getSerializableExtra(SUBSCRIPTIONS_DESCRIPTION) as SubStatus?

                    Handler().postDelayed({ moveToNextScreen() }, DELAY)
                }
                result == PhoneCheckResult.NOT_CUSTOMER -> {
                    Analytics.Auth.phoneDeclined()
                    // That screen is in no order list; moveToNextScreen and backPressed both lead
                    // from it back to PHONE.
                    setCurrentScreen(Screen.NOT_KCELL)
                }
                result == PhoneCheckResult.WRONG_PASSWORD -> { /* ничего не реализовываем */ }
                result == PhoneCheckResult.NO_INTERNET -> {
                    noInternet.value = true
                }
                else -> showAuthError.value = true
            }
        }

        // Results other than SUCCESS and WRONG_PASSWORD reopen code entry and mark the countdown
        // stopped.
        private fun handleCheckPasswordFinished(intent: Intent) {
            val result = intent.getSerializableExtra(CHECK_PASSWORD_RESULT)
            if (result != PhoneCheckResult.SUCCESS && result != PhoneCheckResult.WRONG_PASSWORD) {
                currentCheckPasswordState.value = CheckPasswordStatus.ENTERING
                isTimerRunning.value = false
            }

            when {
                result == PhoneCheckResult.SUCCESS -> {
                    Analytics.Auth.passwordValidated()

                    Analytics.setCohortIfNeed()

                    val currentIP = intent.getSerializableExtra(CHECK_PASSWORD_CURRENT_IP) as String?

                    Analytics.Auth.authCompleted(Analytics.Auth.AuthCompletedType.STANDARD, currentIP)

                    ABTestHelper.MonthlyTariffAsDefault.activate()

                    currentCheckPasswordState.value = CheckPasswordStatus.ACCEPTED

                    // Raised at once, while the screen change waits DELAY.
                    haveBeenAuthorized.value = true
                    Handler().postDelayed({ moveToNextScreen() }, DELAY)
                }
                // DECLINED keeps input open: setPassword accepts edits in this state and resets it
                // to ENTERING on the first change. checkPassword has already cleared the digits.
                result == PhoneCheckResult.WRONG_PASSWORD -> {
                    currentCheckPasswordState.value = CheckPasswordStatus.DECLINED
                }
                result == PhoneCheckResult.NO_INTERNET -> {
                    noInternet.value = true
                }
                else -> {
                    showAuthError.value = true
                }
            }
        }
    }

    /**
     * Assigned in init and replaced by restoreState; requestPassword restarts the current one with
     * cancel then start, which begins again from its full period.
     */
    private lateinit var timer: CountDownTimer

    /**
     * This first move advances from NONE and may skip several screens, or finish at once, when the
     * rules are already accepted or a user is already signed in.
     */
    init {
        moveToNextScreen()

        phoneNumber = ArrayList(11)

        passwordProgressTime.value = 0

        isTimerRunning.value = false

        val filter = IntentFilter().apply {
            addAction(ACTION_CHECK_PHONE_STARTED)
            addAction(ACTION_CHECK_PHONE_FINISHED)

            addAction(ACTION_CHECK_PASSWORD_START)
            addAction(ACTION_CHECK_PASSWORD_FINISHED)

            addAction("ACTION_SMS_RECEIVED")

            addAction(ACTION_HE_CHECK_FINISHED)
            addAction(ACTION_HE_AUTH_FINISHED)

            addAction(ACTION_START_HE_SUBSCRIPTION_SELECT)
        }

        // Every action the receiver handles is in this filter; coroutines still running after
        // onCleared send broadcasts no one handles.
        bm.registerReceiver(authActionsReceiver, filter)

        timer = createTimer()
    }

    override fun onCleared() {
        bm.unregisterReceiver(authActionsReceiver)
    }

    /**
     * Counts down periodMillisec with one tick per DELAY; onTick keeps timerMillisUntilFinished
     * current so saveState can store what is left.
     */
    private fun createTimer(periodMillisec: Long = 30000): CountDownTimer {
        return object : CountDownTimer(periodMillisec, DELAY) {
            override fun onTick(millisUntilFinished: Long) {
                timerMillisUntilFinished = millisUntilFinished
                isTimerRunning.value = true
                // Progress counts whole seconds left, rounded down. Example: 17400 ms left gives 17.
                passwordProgressTime.value = (millisUntilFinished / DELAY).toInt()
            }

            override fun onFinish() {
                timerMillisUntilFinished = 0
                isTimerRunning.value = false
                passwordProgressTime.value = 0
            }
        }
    }

    /**
     * Milliseconds left as of the last tick, 0 once finished; read by saveState.
     */
    internal var timerMillisUntilFinished = 0L

    /**
     * Writes everything restoreState reads back, under the same keys. savedRealtime lets
     * restoreState subtract the time spent away; elapsedRealtime keeps counting through deep
     * sleep.
     */
    fun saveState(bundle: Bundle) {
        bundle.putSerializable("currentScreenInternal", currentScreenInternal)
        bundle.putSerializable("phoneNumber", phoneNumber)
        bundle.putInt("passwordProgressTime", passwordProgressTime.value ?: 0)
        bundle.putSerializable("password", password)
        bundle.putBoolean("isTimerRunning", isTimerRunning.value ?: false)
        bundle.putLong("timerMillisUntilFinished", timerMillisUntilFinished)
        bundle.putLong("savedRealtime", SystemClock.elapsedRealtime())
        bundle.putString("selectedSubscription", selectedSubscription)
    }

    /**
     * Expects a bundle written by saveState, because the screen, phone and password entries are
     * cast without checks. The screen goes through setCurrentScreen, which also reopens phone or
     * code input.
     */
    fun restoreState(bundle: Bundle) {
        setCurrentScreen(bundle.get("currentScreenInternal") as Screen)
        phoneNumber = bundle.get("phoneNumber") as ArrayList<Int>
        passwordProgressTime.value = bundle.getInt("passwordProgressTime")
        password = bundle.get("password") as ArrayList<Int>

        val savedRealtime = bundle.getLong("savedRealtime")
        isTimerRunning.value = bundle.getBoolean("isTimerRunning")

        selectedSubscription = bundle.getString("selectedSubscription")

        // The old countdown is always stopped, and every branch below replaces it.
        timer.cancel()
        if (isTimerRunning.value == true) {
            val delta = SystemClock.elapsedRealtime() - savedRealtime

            // Example: 12000 ms left and 15000 ms away means the countdown would have ended, so an
            // idle timer is made and the running flag cleared.
            if (delta > bundle.getLong("timerMillisUntilFinished")) {
                timer = createTimer()

                isTimerRunning.value = false
            } else {
                // The new timer runs for what is left. Example: 12000 ms left and 5000 ms elapsed
                // starts a 7000 ms countdown.
                timer = createTimer(bundle.getLong("timerMillisUntilFinished") - delta)
                timer.start()
            }
        } else {
            timer = createTimer()
        }
    }

    /**
     * Accepts input only while phone entry is open, and ignores a list equal in contents to the
     * current one. The caller's list is kept, not copied, so backPressed clearing phoneNumber also
     * empties it.
     */
    fun setPhoneNumber(phone: ArrayList<Int>) {
        if (currentCheckPhoneState.value != CheckPhoneStatus.ENTERING) return

        if (phoneNumber == phone) return

        phoneNumber = phone

        // A check starts only when exactly PhoneChecker.digitsCount digits are present.
        if (phoneNumber.size == PhoneChecker.digitsCount) {
            // While the A/B value is still its default, the remote config is fetched first and the
            // check runs from its callback; CHECKING is set now, so setPhoneNumber ignores input
            // meanwhile.
            if (ABTestHelper.MonthlyTariffAsDefault.valueIsDefault()) {
                currentCheckPhoneState.value = CheckPhoneStatus.CHECKING

                ABTestHelper.tryFetchRemoteConfig({ checkNumber() })
            } else {
                checkNumber()
            }
        }
    }

    /**
     * Subtype chosen for sign-in, or null; sent with both the SMS code check and the hash sign-in,
     * and kept across recreation.
     */
    private var selectedSubscription: String? = null

    fun getSelectedSubscription() = selectedSubscription

    /**
     * Takes a code only on the PASSWORD screen while entry is open: ENTERING, or DECLINED after a
     * wrong code. Reaching the required length starts the check at once; shorter entries are only
     * stored.
     */
    fun setPassword(newPassword: ArrayList<Int>) {
        val isEnteringPassword = (currentCheckPasswordState.value == CheckPasswordStatus.ENTERING
                || currentCheckPasswordState.value == CheckPasswordStatus.DECLINED)

        if (currentScreenInternal == Screen.PASSWORD && isEnteringPassword) {
            if (password == newPassword) return

            password = newPassword

            if (currentCheckPasswordState.value == CheckPasswordStatus.DECLINED) {
                currentCheckPasswordState.value = CheckPasswordStatus.ENTERING
            }

            if (password.size == requiredPasswordLength) {
                currentCheckPasswordState.value = CheckPasswordStatus.CHECKING
                checkPassword()
            }
        }
    }

    fun codeReceived(): LiveData<Boolean> = codeReceived

    fun currentScreen(): MutableLiveData<Screen> = currentScreen

    fun noInternet(): MutableLiveData<Boolean> = noInternet

    /**
     * Returns the live list, not a copy.
     */
    fun phoneNumber() = phoneNumber

    fun password(): List<Int> = password

    fun timerIsRunning(): LiveData<Boolean> = isTimerRunning

    fun passwordProgressTime(): LiveData<Int> = passwordProgressTime

    fun showAuthError(): LiveData<Boolean> = showAuthError

    fun finish(): LiveData<Boolean> = finish

    fun haveBeenAuthorized(): LiveData<Boolean> = haveBeenAuthorized

    fun currentCheckPhoneState(): LiveData<CheckPhoneStatus> = currentCheckPhoneState

    fun requestPasswordState(): LiveData<RequestPasswordState> = requestPasswordState

    fun currentCheckPasswordState(): LiveData<CheckPasswordStatus> = currentCheckPasswordState

    /**
     * Runs the phone check on IO and reports only through broadcasts: STARTED now, then FINISHED
     * with a PhoneCheckResult when the request ends.
     */
    private fun checkNumber() = ioScope.launch {
        val phoneString = TextUtils.join("", phoneNumber)

        bm.sendBroadcast(Intent(ACTION_CHECK_PHONE_STARTED))

        // Shadows the class property; the property is set later by the receiver from the broadcast
        // extra.
        var subscriptions: SubStatus? = null

        Analytics.Auth.phoneEntered()

        val result = try {
            subscriptions = API.checkUser(phoneString, false, false)

            PhoneCheckResult.SUCCESS
        } catch (e: NetworkUnavaliableException) {
            PhoneCheckResult.NO_INTERNET
        } catch (e: ApiErrorException) {
            // Known API error codes map to specific results; any other code, and any other
            // exception, becomes UNDEFINED, which the receiver shows as a generic error.
            when (e.errorcode) {
                -4 -> PhoneCheckResult.ERROR_VIA_MSISDN
                -10 -> PhoneCheckResult.NOT_CUSTOMER
                -3 -> PhoneCheckResult.WRONG_PASSWORD
                -2 -> PhoneCheckResult.WRONG_PHONE_FORMAT
                -5 -> PhoneCheckResult.TOO_MANY_ATTEMPTS
                else -> PhoneCheckResult.UNDEFINED
            }
        } catch (e: Exception) {
            PhoneCheckResult.UNDEFINED
        }

        val intent = Intent(ACTION_CHECK_PHONE_FINISHED)

        // Attached only when more than one change is available and periodType is blank, so only
        // then can the selection screen appear. Example: two changes with a blank periodType
        // attach it; a single change does not.
        if (subscriptions != null && subscriptions.changesAvailable.size > 1 && subscriptions.periodType.isBlank()) {
            intent.putExtra(SUBSCRIPTIONS_DESCRIPTION, subscriptions)
        }

        // Configured before the finish broadcast, so the A/B state is set by the time
        // moveToNextScreen reads needParticipate.
        ABTestHelper.MonthlyTariffAsDefault.configure(phoneString, null, subscriptions)

        intent.putExtra(CHECK_PHONE_RESULT, result)
        bm.sendBroadcast(intent)
    }

    /**
     * Sends START, fetches the public IP, then calls authSms with the phone, code and selected
     * subscription. Each outcome maps to a PhoneCheckResult and is broadcast with the IP;
     * isCheckingPassword is cleared before that broadcast on every path.
     */
    private fun checkPassword() = ioScope.launch {
        val phoneString = phoneNumber.joinToString("")

        bm.sendBroadcast(Intent(ACTION_CHECK_PASSWORD_START))
        isCheckingPassword.set(true)

        // Fixed at UNDEFINED; returned when the server gives no usable user.
        val isSuccessfulAuth = PhoneCheckResult.UNDEFINED

        val currentIP = API.getPublicIP()

        Analytics.Auth.passwordEntered()

        val pass = password.joinToString("")

        val result = try {
            val user = API.authSms(phoneString, pass, selectedSubscription)

            // A missing user, or a subType of 0, reports UNDEFINED, which shows the generic
            // error, and nothing is stored.
            if (user == null || user.subType == 0) {
                isCheckingPassword.set(false)
                password.clear()
                timer.cancel()

                isSuccessfulAuth
            } else {
                // On success stored data is cleared before the new user is saved, then a data
                // update and push registration start.
                DB.instance().clear()

                Auth.setUser(user, true)

                DataUpdaterService.startUpdate(app)

                // Cleared before registration starts, so the token counts as not yet sent.
                prefs.gcmTokenSended = false
                RegistrationJobIntentService.startRegistration(context, prefs)

                PhoneCheckResult.SUCCESS
            }
        } catch (e: NetworkUnavaliableException) {
            noInternet.postValue(true)

            isCheckingPassword.set(false)
            password.clear()
            timer.cancel()

            PhoneCheckResult.NO_INTERNET
        } catch (e: ApiErrorException) {
            // API errors clear the typed code but leave the countdown running.
            password.clear()

            when (e.errorcode) {
                -4 -> PhoneCheckResult.ERROR_VIA_MSISDN
                -10 -> PhoneCheckResult.NOT_CUSTOMER
                -3 -> {
                    PhoneCheckResult.WRONG_PASSWORD
                }
                -2 -> PhoneCheckResult.WRONG_PHONE_FORMAT
                -5 -> PhoneCheckResult.TOO_MANY_ATTEMPTS
                else -> PhoneCheckResult.UNDEFINED
            }
        } catch (e: Exception) {
            password.clear()
            timer.cancel()

            PhoneCheckResult.UNDEFINED
        }

        val intent = Intent(ACTION_CHECK_PASSWORD_FINISHED)

        intent.putExtra(CHECK_PASSWORD_RESULT, result)
        intent.putExtra(CHECK_PASSWORD_CURRENT_IP, currentIP)

        isCheckingPassword.set(false)
        bm.sendBroadcast(intent)
    }

    /**
     * Asks the server to send a code. The SMS Retriever is started before the request, so it is
     * listening before the message can arrive. Only a completed request restarts the countdown;
     * failures raise noInternet or showAuthError, and the progress state returns to NONE in every
     * case. Runs on IO, hence postValue.
     */
    fun requestPassword() = ioScope.launch {
        Analytics.Auth.passwordRequested()

        val phoneString = phoneNumber.joinToString("")

        try {
            requestPasswordState.postValue(RequestPasswordState.IN_PROGRESS)

            startSmsRetriever()

            // Passes whether Google Play services are available on this device.
            API.checkUser(phoneString, true, isGooglePlayServicesAvailable(app))

            Analytics.Auth.passwordReceived200()

            timer.cancel()
            timer.start()
        } catch (e: NetworkUnavaliableException) {
            noInternet.postValue(true)
        } catch (e: Exception) {
            showAuthError.postValue(true)
        } finally {
            requestPasswordState.postValue(RequestPasswordState.NONE)
        }
    }

    /**
     * Storing rulesAccepted makes later moveToNextScreen calls skip WELCOME.
     */
    fun welcomeContinueClick() {
        prefs.rulesAccepted = true

        Analytics.Auth.ofertaAgreed()

        moveToNextScreen()
    }

    /**
     * On PASSWORD, back is ignored while a check runs; otherwise the countdown stops, both inputs
     * are cleared and the flow returns to PHONE. From WELCOME it finishes; from any other screen
     * it shows NONE.
     */
    fun backPressed() {
        when(currentScreenInternal) {
            Screen.PASSWORD -> {
                if (!isCheckingPassword.get()) {
                    timer.cancel()
                    isTimerRunning.value = false

                    password.clear()
                    phoneNumber.clear()

                    setCurrentScreen(Screen.PHONE)
                }
            }
            Screen.NOT_KCELL -> {
                setCurrentScreen(Screen.PHONE)
            }
            Screen.WELCOME -> {
                finish.value = true
            }
            else -> {
                setCurrentScreen(Screen.NONE)
            }
        }
    }

    /**
     * Records the choice, and null clears it. Only a manual choice moves the flow: to
     * HEADER_ENRICHMENT_AUTH during header enrichment, otherwise to the next screen in order.
     * moveToNextScreen and handleMsisdnHashCheck call it with false to preset or clear the choice.
     */
    fun selectSubscription(subPrice: SubPrice?, selectIsManual: Boolean) {
        selectedSubscription = subPrice?.subtype

        if (subPrice != null) {
            Analytics.Auth.subscriptionSelected(subPrice.subtype)
        }

        if (selectIsManual) {
             if (heInProcess) {
                 setCurrentScreen(Screen.HEADER_ENRICHMENT_AUTH)
             } else {
                 moveToNextScreen()
             }
        }
    }

    /**
     * Offline modes close both inputs; reconnecting reopens both as ENTERING, whichever screen is
     * shown. Other modes change nothing.
     */
    fun setInternetMode(internetMode: VmNoInternet.ConnectionMode) {
        when (internetMode) {
            VmNoInternet.ConnectionMode.NO_INTERNET,
            VmNoInternet.ConnectionMode.OFFLINE_MODE -> {
                currentCheckPhoneState.value = CheckPhoneStatus.NO_INTERNET
                currentCheckPasswordState.value = CheckPasswordStatus.NO_INTERNET
            }
            VmNoInternet.ConnectionMode.CONNECTED -> {
                currentCheckPhoneState.value = CheckPhoneStatus.ENTERING
                currentCheckPasswordState.value = CheckPasswordStatus.ENTERING
            }
            else -> { }
        }
    }

    /**
     * The only place currentScreen is published. Entering PHONE or PASSWORD reopens its input.
     */
    private fun setCurrentScreen(screen: Screen) {
        currentScreenInternal = screen

        when (currentScreenInternal) {
            Screen.PHONE -> currentCheckPhoneState.value = CheckPhoneStatus.ENTERING
            Screen.PASSWORD -> currentCheckPasswordState.value = CheckPasswordStatus.ENTERING
            else -> {}
        }

        currentScreen.value = currentScreenInternal
    }

    /**
     * Skipping works by recursion: the target is stored as current without publishing and the
     * method runs again, so consecutive skipped screens are passed in one call.
     */
    private fun moveToNextScreen() {
        // The not-customer screen is in no order list, so continuing from it resumes after PHONE.
        if (currentScreenInternal == Screen.NOT_KCELL) {
            currentScreenInternal = Screen.PHONE
        }

        val index = screensOrder.indexOf(currentScreenInternal)
        val lastIndex = screensOrder.lastIndex

        // An unknown current screen has no next screen
        when (val to = if (index == -1) null else screensOrder.getOrNull(index + 1)) {
            // No target: at the last index the flow finishes; an unknown screen is only logged and
            // the flow stays where it is.
            null -> {
                if (index == lastIndex) {
                    finish.value = true
                } else {
                    if (index == -1) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.logException(Exception("Cannot determine next screen, current is ${currentScreenInternal.name}"))
                        }
                    }
                }
            }

            else -> {
                // Each flag skips the target. Example, list ending in WELCOME: from
                // HEADER_ENRICHMENT_CHECK with heInProcess false and a signed-in user,
                // HEADER_ENRICHMENT_AUTH, PHONE, SELECT_SUBSCRIPTION and PASSWORD are skipped; if
                // the rules were accepted WELCOME is skipped too and the flow finishes.
                val skipSelectSub = (to == Screen.SELECT_SUBSCRIPTION && subscriptions == null)

                // When the monthly A/B participates, the selection screen is skipped and the block
                // below preselects the monthly price instead.
                val kcellMonthlyCase = to == Screen.SELECT_SUBSCRIPTION && ABTestHelper.MonthlyTariffAsDefault.needParticipate()

                val skipWelcome = to == Screen.WELCOME && prefs.rulesAccepted

                val skipScreenBecausePartnerEnrichment =
                    (to == Screen.PHONE || to == Screen.SELECT_SUBSCRIPTION || to == Screen.PASSWORD) && Auth.isAuth()

                val skipHeaderEnrichmentAuth = to == Screen.HEADER_ENRICHMENT_AUTH && !heInProcess

                // Reaching the selection screen, skipped or not, first clears any earlier choice.
                if (to == Screen.SELECT_SUBSCRIPTION) {
                    selectSubscription(null, false)

                    if (ABTestHelper.MonthlyTariffAsDefault.needParticipate()) {
                        var monthlySubscription: SubPrice? = null

                        subscriptions?.let {
                            for (subPrice in it.prices) {
                                if (subPrice.subtype == SubPriceType.MONTHLY.toString()) {
                                    monthlySubscription = subPrice
                                    break
                                }
                            }

                            // Monthly is preselected only when a MONTHLY price exists and
                            // periodType is blank; otherwise the choice stays null.
                            val productIsNotOnePeriod = it.periodType.isBlank()

                            if (monthlySubscription != null && productIsNotOnePeriod) {
                                selectSubscription(monthlySubscription, false)
                            }
                        }
                    }
                }

                when {
                    // Any true flag skips the target; otherwise the target is shown.
                    skipSelectSub ||
                    skipWelcome ||
                    kcellMonthlyCase ||
                    skipScreenBecausePartnerEnrichment ||
                    skipHeaderEnrichmentAuth -> {
                        currentScreenInternal = to
                        moveToNextScreen()
                    }
                    else -> setCurrentScreen(screensOrder[index + 1])
                }
            }
        }
    }

    /**
     * Any status other than SUCCESS, such as an outdated or disabled install, counts as
     * unavailable.
     */
    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(context)

        return result == ConnectionResult.SUCCESS
    }

    /**
     * Starts listening for a code SMS when Google Play services are present; a failed start or
     * missing services is only logged, and the code can still be typed.
     */
    private fun startSmsRetriever() {
        val isGoogleMobileServicesAvailable = isGooglePlayServicesAvailable(app)

        if (isGoogleMobileServicesAvailable) {
            val client = SmsRetriever.getClient(app)
            val task = client.startSmsRetriever()

            task.addOnFailureListener { e ->
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(e)
                }
            }
        } else if (Fabric.isInitialized()) {
            Crashlytics.logException(Exception("Google Play services not available"))
        }
    }

    /**
     * Valid hash result from checkMsisdnHash, or null; handleMsisdnHashCheck and authViaMsisdnHash
     * read it.
     */
    internal var hashCheckResult: HashCheckResult? = null

    /**
     * True from the start of checkMsisdnHash until the receiver handles HE auth finished; while
     * true, a manual subscription choice goes to HEADER_ENRICHMENT_AUTH and moveToNextScreen does
     * not skip that screen.
     */
    internal var heInProcess = false

    internal val networkUtils: NetworkUtils by inject()

    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Runs on the main dispatcher and moves network calls to bgDispatcher. Builds whose screen
     * list lacks the header-enrichment screens end it at once. Otherwise it uses the stored hash
     * or fetches one, verifies it, and broadcasts HE check finished when valid or HE auth finished
     * when not.
     */
    fun checkMsisdnHash() = uiScope.launch {
        val company = BuildConfig.COMPANY

        if (company != CompanyName.BEELINE &&  company != CompanyName.KCELL && company != CompanyName.DEVELOP) {
            bm.sendBroadcast(Intent(ACTION_HE_AUTH_FINISHED))
        } else {
            heInProcess = true

            var msisdnHash: String? = prefs.msisdnHash

            if (msisdnHash == null) {
                // On Wi-Fi no hash is fetched, so without a stored one the check ends with no
                // result.
                msisdnHash = if (networkUtils.isConnectedViaWifi) {
                    null
                } else {
                    withContext(bgDispatcher) {
                        API.getMSISDNHashUnsafe()
                    }
                }
            }

            val hash = prefs.msisdnHash

            // A newly fetched, non-empty hash is stored only when none was stored before.
            if (hash == null) {
                if (msisdnHash.isNullOrEmpty() == false) {
                    prefs.msisdnHash = msisdnHash
                }
            }

            var hashCheckResultTmp: HashCheckResult? = null

            if (msisdnHash.isNullOrEmpty() == false) {
                withContext(bgDispatcher) {
                    val checkMsisdnHashResult = API.checkMsisdnHash(msisdnHash!!)
                    val resultModel = checkMsisdnHashResult?.value

                    // A valid result is kept; an invalid one removes the stored hash, so a later
                    // check must fetch a new one. A null response changes nothing.
                    resultModel?.let {
                        if (resultModel.isValid == true) {
                            hashCheckResultTmp = resultModel
                        } else {
                            prefs.msisdnHash = null
                        }
                    }
                }
            }

            hashCheckResult = hashCheckResultTmp

            if (hashCheckResult == null) {
                bm.sendBroadcast(Intent(ACTION_HE_AUTH_FINISHED))
            } else {
                bm.sendBroadcast(Intent(ACTION_HE_CHECK_FINISHED))
            }
        }
    }

    /**
     * Signs in only when no user is signed in and a valid check result exists, using the user in
     * the result or asking the server with the stored hash and selected subscription. HE auth
     * finished is broadcast in every case, so the flow moves on and heInProcess is cleared.
     */
    fun authViaMsisdnHash() = uiScope.launch {
        if (Auth.isAuth() == false && hashCheckResult != null) {
            withContext(bgDispatcher) {
                hashCheckResult?.let { result ->
                    var user = result.user
                    val msisdnHash = prefs.msisdnHash

                    if (user == null && !msisdnHash.isNullOrBlank()) {
                        user = API.authMSISDN(msisdnHash, selectedSubscription)
                    }

                    user?.let { user ->
                        val isExPhoneNumberBlank = prefs.exPhoneNumber.isNullOrBlank()
                        val isExPhoneNumberTheSame = prefs.exPhoneNumber == user.phone

                        val isExperimentalMsisdnHashBlank = prefs.experimentalMsisdnHash.isNullOrBlank()
                        val isExperimentalMsisdnHashTheSame = prefs.experimentalMsisdnHash == msisdnHash

                        // Links the experimental hash and phone entries in prefs: a matching
                        // stored hash records this user's phone, otherwise a matching stored phone
                        // records this hash; with neither match nothing is written.
                        if (isExperimentalMsisdnHashBlank == false && isExperimentalMsisdnHashTheSame) {
                            prefs.exPhoneNumber = user.phone
                        } else if (isExPhoneNumberBlank == false && isExPhoneNumberTheSame) {
                            prefs.experimentalMsisdnHash = msisdnHash
                        }

                        afterHeAuthRoutine(user)
                    }
                }
            }
        }

        bm.sendBroadcast(Intent(ACTION_HE_AUTH_FINISHED))
    }

    /**
     * Decides what follows a valid hash. When the result's user has subType -1 or none, and the
     * status offers more than one change with a blank periodType, the monthly A/B either
     * preselects monthly or opens the selection screen and returns without signing in. Every other
     * path signs in through authViaMsisdnHash.
     */
    private fun handleMsisdnHashCheck() = uiScope.launch {
        hashCheckResult?.let { checkResult ->
            val needStartMonthlySubscriptionSelect =
                (checkResult.user?.subType == -1 || checkResult.user?.subType == null)

            if (needStartMonthlySubscriptionSelect) {
                var monthlySubscription: SubPrice? = null

                // Clears any earlier choice before the status is examined.
                selectSubscription(null, false)

                val status = checkResult.status

                ABTestHelper.MonthlyTariffAsDefault.configure(null, prefs.msisdnHash, status)

                status?.let {
                    val longTermOnly = it.changesAvailable.size > 1 && it.periodType.isBlank()

                    if (longTermOnly) {
                        subscriptions = it

                        if (ABTestHelper.MonthlyTariffAsDefault.needParticipate()) {
                            for (subPrice in it.prices) {
                                if (subPrice.subtype == SubPriceType.MONTHLY.toString()) {
                                    monthlySubscription = subPrice

                                    break
                                }
                            }

                            val productIsNotOnePeriod = it.periodType.isBlank()

                            if (monthlySubscription != null && productIsNotOnePeriod) {
                                selectSubscription(monthlySubscription, false)
                            }
                        } else {
                            bm.sendBroadcast(Intent(ACTION_START_HE_SUBSCRIPTION_SELECT))

                            return@launch
                        }
                    }
                }
            }
        }

        authViaMsisdnHash()
    }

    /**
     * Post-sign-in steps for header enrichment: the same as the successful branch of checkPassword
     * plus completion analytics. It is called inside bgDispatcher, so the IP fetch stays off the
     * main thread and authorization is reported with postValue.
     */
    internal fun afterHeAuthRoutine(user: User) {
        DB.instance().clear()
        Auth.setUser(user, true)

        DataUpdaterService.startUpdate(app)

        prefs.gcmTokenSended = false
        RegistrationJobIntentService.startRegistration(context.applicationContext, prefs)

        val currentIP = API.getPublicIP()

        Analytics.Auth.authCompleted(Analytics.Auth.AuthCompletedType.HEADER_ENRICHMENT, currentIP)

        haveBeenAuthorized.postValue(true)
    }
}
