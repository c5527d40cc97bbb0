/*
 * Sends user properties and events to Firebase Analytics, and separately starts AppMetrica with
 * the current user's id. A shared Bundle of global properties, filled by the GlobalEventProperties
 * setters during initialize and later calls, rides along with every event. Events that add their
 * own parameters first copy that bundle through getBundle; events without parameters pass the
 * shared bundle itself. User-property values and most event strings pass through prepareString,
 * which caps them at MAX_STRING_LENGTH characters. Koin must already provide Context, Prefs and
 * PlayerController before this object is first touched, because its initializer builds the
 * Firebase instance from the injected Context.
 */
package com.garvotix.music.core.analytics

import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat

import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerState
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import java.util.Calendar
import java.util.SimpleTimeZone

import okhttp3.HttpUrl

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Singleton reached through Koin injection; the nested objects group event loggers by feature and
 * all write through the same firebaseInstance and globalEventsProperties.
 */
object Analytics : KoinComponent {
    //User properties constants
    private const val KEY_PROPERTY_DB_USER_ID = "db_user_id"
    private const val KEY_PROPERTY_USER_SUBSCRIPTION_STATUS = "user_subscription_status"
    private const val KEY_PROPERTY_USER_TRAFFIC_SOURCE = "user_traffic_source"
    private const val KEY_PROPERTY_USER_APP_LOCALE = "user_app_language"
    private const val KEY_PROPERTY_USER_APP_THEME = "user_app_theme"
    private const val KEY_PROPERTY_USER_PLAYLIST_COUNT = "user_playlist_count"
    private const val KEY_PROPERTY_USER_COHORT_TIMESTAMP = "user_cohort_timestamp"
    private const val KEY_PROPERTY_USER_COHORT_YEAR = "user_cohort_year"
    private const val KEY_PROPERTY_USER_COHORT_MONTH = "user_cohort_month"
    private const val KEY_PROPERTY_USER_COHORT_WEEK = "user_cohort_week"
    private const val KEY_PROPERTY_USER_COHORT_DAY = "user_cohort_day"
    private const val KEY_PROPERTY_FEEDBACK_WAS_SENT = "user_send_feedback"
    private const val KEY_PROPERTY_LISTENED_TRACKS_COUNT = "user_tracks_listened"
    private const val KEY_PROPERTY_LISTENED_TRACKS_DURATION = "user_playtime_total"
    private const val KEY_PROPERTY_PUSH_PERMISSION_GRANTED = "user_push_permission"
    /**
     * Resolved lazily by Koin on first read, which happens while firebaseInstance is initialized,
     * so Context must be registered before the object is first accessed.
     */
    private val context: Context by inject()
    /**
     * Source of stored values such as theme, language, feedback flag, cohort timestamp, playlist
     * count, repeat and shuffle; reads happen at call time, so each report reflects the stored
     * value at that moment.
     */
    private val prefs: Prefs by inject()
    /**
     * Cap applied by prepareString and by trackTimeToPlay; a 130-character name keeps its first
     * 100 characters, while trackTimeToPlay keeps the last 100.
     */
    private const val MAX_STRING_LENGTH = 100
    /**
     * Created eagerly when the object is initialized, so any first access, even to a nested object
     * that reaches back here, triggers Context injection.
     */
    private val firebaseInstance: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    /**
     * Holds properties meant for every event; mutated in place by GlobalEventProperties, and
     * copied by getBundle so per-event keys never leak into later events.
     */
    private val globalEventsProperties = Bundle()

    /**
     * Order matters only loosely: user properties are pushed to Firebase first, then the global
     * bundle gains the ISP flag and current playback state.
     */
    fun initialize() {
        fillUserProperties()
        fillGlobalProperties()
    }

    /**
     * Activates AppMetrica with statistics sending and automatic activity tracking, then sets the
     * profile ID from the logged-in user.
     */
    fun initializeAppMetrica(application: Application) {
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .withStatisticsSending(true)
            .build()
        YandexMetrica.activate(application, config)
        YandexMetrica.enableActivityAutoTracking(application)
        val user = com.garvotix.music.core.data.legacy.Auth.getUser()
        // With no logged-in user, user?.id is null and toString turns it into the four-letter text
        // null, which becomes the profile ID.
        YandexMetrica.setUserProfileID(user?.id.toString())
    }

    /**
     * Pushes theme, language, feedback flag and notification permission from stored state, then
     * user id and subscription status, falling back to 0 when there is no user.
     */
    private fun fillUserProperties() {
        setTheme(prefs.theme)
        setLocale(prefs.language)
        setFeedbackSent(prefs.feedbackSent)
        setPushPermissionGranted()
        val user = com.garvotix.music.core.data.legacy.Auth.getUser()
        // A missing user gives 0, which setUserId stores in the global bundle but does not send as
        // a Firebase user property.
        setUserId(user?.id ?: 0)
        setUserSubscriptionStatus(user?.subStatus ?: 0)
    }

    /**
     * Runs after fillUserProperties in initialize; both values land in the shared bundle, so only
     * events logged afterwards carry them.
     */
    private fun fillGlobalProperties() {
        GlobalEventProperties.setISPBelongs(true)
        // Injected lazily inside the method, so the PlayerController is only resolved when
        // initialize runs, not when the object is created.
        val playerController by inject<PlayerController>()
        // Reads the current player state once; the flag stays fixed until setMusicIsPlaying is
        // called again.
        GlobalEventProperties.setMusicIsPlaying(playerController.playerState.value == PlayerState.PLAYING)
    }

    @Suppress("SameParameterValue")
    private fun setUserPropertyInternal(key: String, value: String) {
        firebaseInstance.setUserProperty(
            key, prepareString(value)
        )
    }

    /**
     * Always records the id in the global bundle under User_Authorized, but sends the Firebase
     * user property only for nonzero ids; for example 0 updates the bundle and skips Firebase,
     * while 42 does both with the text 42.
     */
    fun setUserId(userId: Int) {
        GlobalEventProperties.setUserId(userId)
        if (userId != 0) {
            setUserPropertyInternal(KEY_PROPERTY_DB_USER_ID, userId.toString())
        }
    }

    /**
     * Same split as setUserId: the global bundle always takes the status, and Firebase receives it
     * only when it is not 0.
     */
    fun setUserSubscriptionStatus(subStatus: Int) {
        GlobalEventProperties.setUserSubscriptionStatus(subStatus)
        if (subStatus != 0) {
            setUserPropertyInternal(
                KEY_PROPERTY_USER_SUBSCRIPTION_STATUS, subStatus.toString()
            )
        }
    }

    /**
     * Sends the theme as a user property and mirrors it into the global bundle, so later events
     * carry it as User_Interface_Theme.
     */
    private fun setTheme(theme: String) {
        setUserPropertyInternal(KEY_PROPERTY_USER_APP_THEME, theme)
        GlobalEventProperties.setUserTheme(theme)
    }

    /**
     * Only a user property is set here; the global bundle carries no language field.
     */
    fun setLocale(locale: String) {
        setUserPropertyInternal(KEY_PROPERTY_USER_APP_LOCALE, locale)
    }

    /**
     * Runs its body only while the stored cohort timestamp is 0, so the first call records the
     * cohort and every later call does nothing.
     */
    fun setCohortIfNeed() {
        if (prefs.userCohortTimestamp == 0L) {
            val cohortCal = Calendar.getInstance(SimpleTimeZone(0, "UTC")) // GMT+00:00 time zone
            // Saved before the properties are sent, which keeps a second call from recomputing the
            // cohort even if sending is slow.
            prefs.userCohortTimestamp = cohortCal.timeInMillis

            setUserPropertyInternal(
                KEY_PROPERTY_USER_COHORT_TIMESTAMP, cohortCal.timeInMillis.toString()
            )
            setUserPropertyInternal(
                KEY_PROPERTY_USER_COHORT_YEAR, cohortCal.get(Calendar.YEAR).toString()
            )
            // Calendar.MONTH counts from 0, so adding 1 reports January as 1; for a March date get
            // returns 2 and the text sent is 3.
            setUserPropertyInternal(
                KEY_PROPERTY_USER_COHORT_MONTH, (cohortCal.get(Calendar.MONTH) + 1).toString()
            )
            // Week and day numbers follow the Calendar created for UTC, so a user near midnight in
            // another zone may get the neighbouring day.
            setUserPropertyInternal(
                KEY_PROPERTY_USER_COHORT_WEEK, cohortCal.get(Calendar.WEEK_OF_YEAR).toString()
            )
            setUserPropertyInternal(
                KEY_PROPERTY_USER_COHORT_DAY, cohortCal.get(Calendar.DAY_OF_YEAR).toString()
            )
        }
    }

    /**
     * Reads the stored count, adds one and writes it back, then reads the stored value again to
     * report it; a stored 4 becomes 5 and the text 5 is sent.
     */
    fun incrementPlaylistCount() {
        prefs.playlistCount = prefs.playlistCount.toInt() + 1
        @Suppress("USELESS_CAST")
        setUserPropertyInternal(
            KEY_PROPERTY_USER_PLAYLIST_COUNT, prefs.playlistCount.toInt().toString()
        )
    }

    /**
     * Sends the given count as text with no storage; callers supply the running total.
     */
    fun setListenedTracksCount(count: Int) {
        setUserPropertyInternal(KEY_PROPERTY_LISTENED_TRACKS_COUNT, count.toString())
    }

    /**
     * Sends the given total duration as text; the unit is whatever the caller passes.
     */
    fun setListenedTracksDuration(duration: Int) {
        setUserPropertyInternal(KEY_PROPERTY_LISTENED_TRACKS_DURATION, duration.toString())
    }

    /**
     * Encodes the flag as 1 for sent and 0 for not sent.
     */
    private fun setFeedbackSent(wasSent: Boolean) {
        setUserPropertyInternal(KEY_PROPERTY_FEEDBACK_WAS_SENT, (if (wasSent) 1 else 0).toString())
    }

    /**
     * Returns a copy of the shared global bundle, so putting event-specific keys into the result
     * leaves globalEventsProperties untouched.
     */
    private fun getBundle(): Bundle = Bundle(globalEventsProperties)

    /**
     * Null input becomes the text null, and anything else keeps at most its first
     * MAX_STRING_LENGTH characters.
     */
    private fun prepareString(string: String?): String {
        return string?.take(MAX_STRING_LENGTH) ?: "null"
    }

    /**
     * Setters that write straight into the shared globalEventsProperties bundle; each value
     * persists for all later events until overwritten.
     */
    object GlobalEventProperties {
        private const val KEY_EVENT_GLOBAL_PROPERTY_CONNECTION_MODE = "Connection_Mode"
        private const val KEY_EVENT_GLOBAL_PROPERTY_USER_AUTHORIZED = "User_Authorized"
        private const val KEY_EVENT_GLOBAL_PROPERTY_USER_INTERFACE_THEME = "User_Interface_Theme"
        private const val KEY_EVENT_GLOBAL_PROPERTY_USER_ISP_BELONGING = "User_ISP_Belonging"
        private const val KEY_EVENT_GLOBAL_PROPERTY_USER_PAID_DAYS = "User_Paid_Days"
        private const val KEY_EVENT_GLOBAL_PROPERTY_MUSIC_IS_PLAYING = "Music_Is_Playing"
        private const val KEY_EVENT_GLOBAL_PROPERTY_SUBSCRIPTION_STATUS = "Subscription_Status"

        /**
         * Its toString output is what lands in the Connection_Mode property, so renaming a
         * constant does not change the reported text but editing a branch does.
         */
        enum class ConnectionModeType {
            MOBILE,
            WIFI,
            OFFLINE;

            override fun toString(): String {
                return when (this) {
                    MOBILE -> "Mobile"
                    WIFI -> "Wifi"
                    OFFLINE -> "Offline"
                    else -> "Undefined"
                }
            }
        }

        @Suppress("SameParameterValue")
        fun setConnectionMode(isOffline: Boolean, connectedViaWifi: Boolean) {
            val type = when {
                isOffline -> ConnectionModeType.OFFLINE
                connectedViaWifi -> ConnectionModeType.WIFI
                else -> ConnectionModeType.MOBILE
            }
            globalEventsProperties.putString(
                KEY_EVENT_GLOBAL_PROPERTY_CONNECTION_MODE, type.toString()
            )
        }

        /**
         * Stores the raw user id under User_Authorized, including 0 when there is no user.
         */
        fun setUserId(userId: Int) {
            globalEventsProperties.putInt(KEY_EVENT_GLOBAL_PROPERTY_USER_AUTHORIZED, userId)
        }

        fun setUserTheme(theme: String) {
            globalEventsProperties.putString(KEY_EVENT_GLOBAL_PROPERTY_USER_INTERFACE_THEME, theme)
        }

        /**
         * Writes true to the ISP belonging key on each call.
         */
        fun setISPBelongs(ispBelongs: Boolean) {
            globalEventsProperties.putBoolean(KEY_EVENT_GLOBAL_PROPERTY_USER_ISP_BELONGING, true)
        }

        fun setUserSubscriptionStatus(status: Int) {
            globalEventsProperties.putInt(KEY_EVENT_GLOBAL_PROPERTY_SUBSCRIPTION_STATUS, status)
        }

        /**
         * Called from fillGlobalProperties with the player state at initialize time; other callers
         * can refresh it later.
         */
        fun setMusicIsPlaying(isPlaying: Boolean) {
            globalEventsProperties.putBoolean(
                KEY_EVENT_GLOBAL_PROPERTY_MUSIC_IS_PLAYING, isPlaying
            )
        }
    }

    /**
     * Onboarding start and completion events; only completion adds a parameter.
     */
    object Onboarding {

        private const val KEY_EVENT_ONBOARDING_STARTED = "onboarding_started"
        fun onboardingStarted() {
            logEventInternal(KEY_EVENT_ONBOARDING_STARTED)
        }

        private const val KEY_EVENT_ONBOARDING_COMPLETED = "onboarding_completed"
        private const val KEY_PROPERTY_ONBOARDING_COMPLETED_STATUS = "status"
        /**
         * The status field is 0 when onboarding was interrupted and 1 when it finished normally.
         */
        fun onboardingCompleted(interrupted: Boolean) {
            val bundle = getBundle()
            bundle.putString(KEY_PROPERTY_ONBOARDING_COMPLETED_STATUS, (if (interrupted) 0 else 1).toString())
            logEventInternal(KEY_EVENT_ONBOARDING_COMPLETED, bundle)
        }
    }

    /**
     * Authorization funnel events; most carry only the shared global bundle.
     */
    object Auth {
        fun trialStarted() {
        }

        private const val KEY_EVENT_AUTH_PHONE_ENTERED = "auth_phone_entered"
        fun phoneEntered() {
            logEventInternal(KEY_EVENT_AUTH_PHONE_ENTERED)
        }

        private const val KEY_EVENT_AUTH_PHONE_DECLINED = "auth_phone_declined"
        fun phoneDeclined() {
            logEventInternal(KEY_EVENT_AUTH_PHONE_DECLINED)
        }

        private const val KEY_EVENT_AUTH_PHONE_VALIDATED = "auth_phone_validated"
        fun phoneValidated() {
            logEventInternal(KEY_EVENT_AUTH_PHONE_VALIDATED)
        }

        private const val KEY_EVENT_AUTH_NEW_PASSWORD_REQUESTED = "auth_new_password_requested"
        fun passwordRequested() {
            logEventInternal(KEY_EVENT_AUTH_NEW_PASSWORD_REQUESTED)
        }

        private const val KEY_EVENT_AUTH_NEW_PASSWORD_RECEIVED_200 =
            "auth_new_password_received_200"
        fun passwordReceived200() {
            logEventInternal(KEY_EVENT_AUTH_NEW_PASSWORD_RECEIVED_200)
        }

        private const val KEY_EVENT_AUTH_NEW_PASSWORD_RECEIVED_SMS =
            "auth_new_password_received_SMS"
        fun passwordReceivedSMS() {
            logEventInternal(KEY_EVENT_AUTH_NEW_PASSWORD_RECEIVED_SMS)
        }

        private const val KEY_EVENT_AUTH_PASSWORD_ENTERED = "auth_password_entered"
        fun passwordEntered() {
            logEventInternal(KEY_EVENT_AUTH_PASSWORD_ENTERED)
        }

        private const val KEY_EVENT_AUTH_PASSWORD_VALIDATED = "auth_password_validated"
        fun passwordValidated() {
            logEventInternal(KEY_EVENT_AUTH_PASSWORD_VALIDATED)
        }

        private const val KEY_EVENT_AUTH_OFFER_AGREED = "auth_oferta_agreed"
        fun ofertaAgreed() {
            logEventInternal(KEY_EVENT_AUTH_OFFER_AGREED)
        }

        private const val KEY_EVENT_AUTH_OFFER_DETAILS_PRESSED = "auth_oferta_details_pressed"
        fun ofertaDetailsPressed() {
            logEventInternal(KEY_EVENT_AUTH_OFFER_DETAILS_PRESSED)
        }

        private const val KEY_EVENT_AUTH_SUBSCRIPTION_SELECTED = "auth_subscription_selected"
        private const val KEY_PROPERTY_AUTH_SUBSCRIPTION_SELECTED_TYPE = "tariff_plan_name"
        /**
         * The tariff name is added to a copy of the global bundle as given, without prepareString
         * truncation.
         */
        fun subscriptionSelected(tariffType: String) {
            val bundle = getBundle()
            bundle.putString(KEY_PROPERTY_AUTH_SUBSCRIPTION_SELECTED_TYPE, tariffType)
            logEventInternal(KEY_EVENT_AUTH_SUBSCRIPTION_SELECTED, bundle)
        }

        private const val KEY_PROPERTY_AUTH_SUBSCRIPTION_SELECTED_ID = "tariff_plan_id"


        private const val KEY_EVENT_AUTH_COMPLETED = "auth_completed"
        private const val KEY_PROPERTY_AUTH_COMPLETED_TYPE = "auth_method_type"
        private const val KEY_PROPERTY_AUTH_COMPLETED_IP_ADDRESS = "remote_ip_address"
        /**
         * Sends the method name from AuthCompletedType and the IP text; a null IP becomes the text
         * null through prepareString.
         */
        fun authCompleted(authType: AuthCompletedType, ip: String?) {
            val bundle = getBundle()
            bundle.putString(KEY_PROPERTY_AUTH_COMPLETED_TYPE, authType.toString())
            bundle.putString(KEY_PROPERTY_AUTH_COMPLETED_IP_ADDRESS, prepareString(ip))
            logEventInternal(KEY_EVENT_AUTH_COMPLETED, bundle)
        }

        private const val KEY_EVENT_EXPERIMENT_2003 = "exp_em_2003_monthly_tariff_set"
        /**
         * Logs a fixed experiment event name with the shared global bundle and no extra fields.
         */
        fun activateExperiment2003() {
            logEventInternal(KEY_EVENT_EXPERIMENT_2003)
        }

        /**
         * Its toString output is the value sent as auth_method_type, for example HEADER_ENRICHMENT
         * is reported as Header_Enrichment.
         */
        enum class AuthCompletedType {
            STANDARD, HEADER_ENRICHMENT, SOCIAL_NETWORK, URL_ENRICHMENT, PHONE_CALL;

            override fun toString(): String {
                return when (this) {
                    STANDARD -> "Standard"
                    HEADER_ENRICHMENT -> "Header_Enrichment"
                    SOCIAL_NETWORK -> "Social_Networks"
                    URL_ENRICHMENT -> "URL_Enrichment"
                    PHONE_CALL -> "Phone_Call"
                    else -> "Undefined"
                }
            }
        }
    }

    /**
     * Content navigation and playback events; ids go in as integers and names are cut to 100
     * characters.
     */
    object Content {
        private const val KEY_EVENT_CONTENT_PEOPLE_OPEN = "content_artist_opened"
        private const val KEY_EVENT_PROPERTY_PEOPLE_ID = "content_artist_id"
        private const val KEY_EVENT_PROPERTY_PEOPLE_NAME = "content_artist_name"
        fun artistOpen(peopleId: Int, peopleName: String) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_PEOPLE_ID, peopleId)
            bundle.putString(KEY_EVENT_PROPERTY_PEOPLE_NAME, prepareString(peopleName))
            logEventInternal(KEY_EVENT_CONTENT_PEOPLE_OPEN, bundle)
        }

        private const val KEY_EVENT_CONTENT_PLAYLIST_OPEN = "content_playlist_opened"
        private const val KEY_EVENT_PROPERTY_PLAYLIST_ID = "content_playlist_id"
        private const val KEY_EVENT_PROPERTY_PLAYLIST_NAME = "content_playlist_name"
        fun playlistOpen(playlistId: Int, playlistName: String) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_PLAYLIST_ID, playlistId)
            bundle.putString(KEY_EVENT_PROPERTY_PLAYLIST_NAME, prepareString(playlistName))
            logEventInternal(KEY_EVENT_CONTENT_PLAYLIST_OPEN, bundle)
        }

        private const val KEY_EVENT_CONTENT_ALBUM_OPEN = "content_album_opened"
        private const val KEY_EVENT_PROPERTY_ALBUM_ID = "content_album_id"
        private const val KEY_EVENT_PROPERTY_ALBUM_NAME = "content_album_name"
        fun albumOpen(albumId: Int, albumName: String) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_ALBUM_ID, albumId)
            bundle.putString(KEY_EVENT_PROPERTY_ALBUM_NAME, prepareString(albumName))
            logEventInternal(KEY_EVENT_CONTENT_ALBUM_OPEN, bundle)
        }

        private const val KEY_EVENT_CONTENT_SELECTION_OPEN = "content_selection_opened"
        private const val KEY_EVENT_PROPERTY_SELECTION_ID = "content_selection_id"
        private const val KEY_EVENT_PROPERTY_SELECTION_NAME = "content_selection_name"
        fun selectionOpen(selectionId: Int, selectionName: String) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_SELECTION_ID, selectionId)
            bundle.putString(KEY_EVENT_PROPERTY_SELECTION_NAME, prepareString(selectionName))
            logEventInternal(KEY_EVENT_CONTENT_SELECTION_OPEN, bundle)
        }

        private const val KEY_EVENT_CONTENT_TRACK_PLAY_REQUESTED = "content_track_play_requested"
        private const val KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_ID = "track_id"
        private const val KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_ARTIST = "track_artist"
        private const val KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_NAME = "track_name"
        private const val KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_SOURCE = "track_source"
        /**
         * The source field is 0 for a local track and 1 otherwise, sent as text.
         */
        fun trackPlayRequested(trackId: Int, artistName: String, trackTitle: String, isLocal: Boolean) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_ID, trackId)
            bundle.putString(KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_ARTIST, prepareString(artistName))
            bundle.putString(KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_NAME, prepareString(trackTitle))
            bundle.putString(KEY_EVENT_PROPERTY_TRACK_PLAY_REQUESTED_SOURCE, (if (isLocal) 0 else 1).toString())
            logEventInternal(KEY_EVENT_CONTENT_TRACK_PLAY_REQUESTED, bundle)
        }

        private const val KEY_EVENT_CONTENT_TRACK_PLAY_COMPLETED = "content_track_play_completed"
        private const val KEY_EVENT_PROPERTY_TRACK_LENGTH_LISTENED = "track_length_listened"
        private const val KEY_EVENT_PROPERTY_TRACK_LENGTH_TOTAL = "track_length_total"
        /**
         * Both lengths are sent as given; the event does not compute the listened share itself.
         */
        fun trackPlayCompleted(trackListened: Int, trackLength: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_TRACK_LENGTH_LISTENED, trackListened)
            bundle.putInt(KEY_EVENT_PROPERTY_TRACK_LENGTH_TOTAL, trackLength)
            logEventInternal(KEY_EVENT_CONTENT_TRACK_PLAY_COMPLETED, bundle)
        }

        private const val KEY_EVENT_CONTENT_RADIO_PLAY_REQUESTED = "content_radio_stream_requested"
        private const val KEY_EVENT_PROPERTY_RADIO_PLAY_REQUESTED_URL = "radio_url"
        /**
         * The stream URL is truncated from the end, keeping its first 100 characters.
         */
        fun radioPlayRequested(url: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_RADIO_PLAY_REQUESTED_URL, prepareString(url))
            logEventInternal(KEY_EVENT_CONTENT_RADIO_PLAY_REQUESTED, bundle)
        }

        private const val KEY_EVENT_CONTENT_RADIO_PLAY_RECEIVED = "content_radio_stream_receiving"
        fun radioPlayReceived() {
            logEventInternal(KEY_EVENT_CONTENT_RADIO_PLAY_RECEIVED)
        }

        private const val KEY_EVENT_CONTENT_RADIO_PLAY_FINISHED = "content_radio_stream_finished"
        private const val KEY_EVENT_PROPERTY_RADIO_PLAY_FINISHED_LENGTH = "radio_length_listened"
        /**
         * The listened length is sent as an integer in whatever unit the caller uses.
         */
        fun radioPlayFinished(streamLength: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_RADIO_PLAY_FINISHED_LENGTH, streamLength)
            logEventInternal(KEY_EVENT_CONTENT_RADIO_PLAY_FINISHED, bundle)
        }

        private const val KEY_EVENT_CONTENT_MORE = "content_more"
        private const val KEY_EVENT_PROPERTY_CONTENT_MORE_SLUG = "slug"
        /**
         * The slug is truncated to 100 characters before it is added.
         */
        fun showMore(slug: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_CONTENT_MORE_SLUG, prepareString(slug))
            logEventInternal(KEY_EVENT_CONTENT_MORE, bundle)
        }
    }

    /**
     * System health events for server errors, track timeouts and time to first play.
     */
    object System {
        private const val KEY_EVENT_SYSTEM_500 = "system_response_code_500"
        private const val KEY_EVENT_PROPERTY_URI = "requested_uri"
        private const val KEY_EVENT_PROPERTY_EXECUTION_TIME = "execution_time"
        private const val KEY_EVENT_PROPERTY_METHOD = "method"
        /**
         * Rebuilds the request's query string without the listed parameters, then sends it with
         * the method value and execution time.
         */
        fun responseError(url: HttpUrl, executionTimeSec: Long) {
            val bundle = getBundle()

            // Parameters in this list are left out of the reported uri string.
            val unusedParameters = listOf("token", "app", "device", "language", "version")
            // Each kept name contributes every one of its values as name=value&, so a query of
            // method=a&token=t&id=5&id=6 becomes method=a&id=5&id=6& with a trailing ampersand.
            val uri = url.queryParameterNames().fold(initial = "") { acc, parameterName ->
                if (parameterName !in unusedParameters) {
                    val values = url.queryParameterValues(parameterName)
                    values.fold(acc) { valuesAcc, value ->
                        valuesAcc + "$parameterName=$value&"
                    }
                } else {
                    acc
                }
            }
            // Takes the first method value; with no such parameter the field is an empty string.
            val method = url.queryParameterValues("method").firstOrNull() ?: ""

            // The built query string is then cut to its first 100 characters, so long queries lose
            // their later parameters.
            bundle.putString(KEY_EVENT_PROPERTY_URI, prepareString(uri))
            bundle.putString(KEY_EVENT_PROPERTY_METHOD, prepareString(method))
            // The seconds value is narrowed from Long to Int before being stored.
            bundle.putInt(KEY_EVENT_PROPERTY_EXECUTION_TIME, executionTimeSec.toInt())
            logEventInternal(KEY_EVENT_SYSTEM_500, bundle)
        }

        private const val KEY_EVENT_SYSTEM_ALERT_TRACK_TIMEOUT = "system_alert_track_timeout"
        private const val KEY_EVENT_PROPERTY_ERROR_MESSAGE = "error_message"
        /**
         * Reports the host taken from the data source message together with the error message.
         */
        fun trackTimedOut(httpDataSourceMessage: String, message: String) {
            // Captures the run of non-space characters after the phrase Unable to connect to; for
            // Unable to connect to abc after 8s the captured group is abc, and with no match the
            // whole message is kept.
            val hostName = Regex("Unable to connect to ([^\\s]*)").find(httpDataSourceMessage)?.groupValues?.getOrNull(1) ?: httpDataSourceMessage
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_URI, prepareString(hostName))
            bundle.putString(KEY_EVENT_PROPERTY_ERROR_MESSAGE, prepareString(message))
            logEventInternal(KEY_EVENT_SYSTEM_ALERT_TRACK_TIMEOUT, bundle)
        }

        private const val KEY_EVENT_SYSTEM_TRACK_TIME_TO_PLAY = "system_metrics_track_time_to_play"
        private const val KEY_EVENT_PROPERTY_TIME_TO_PLAY = "track_time_to_play"
        fun trackTimeToPlay(requestedUrl: String, timeToPlay: Int) {
            val bundle = getBundle()
            // Uses takeLast rather than prepareString, so a long URL keeps its final 100
            // characters, where the distinguishing path usually sits.
            bundle.putString(KEY_EVENT_PROPERTY_URI, requestedUrl.takeLast(MAX_STRING_LENGTH))
            bundle.putInt(KEY_EVENT_PROPERTY_TIME_TO_PLAY, timeToPlay)
            logEventInternal(KEY_EVENT_SYSTEM_TRACK_TIME_TO_PLAY, bundle)
        }
    }

    /**
     * Search events; the text request is truncated to 100 characters before sending.
     */
    object Search {
        private const val KEY_EVENT_SEARCH_INPUT_SUBMIT = "search_full_input_submitted"
        private const val KEY_EVENT_PROPERTY_TEXT_REQUEST = "text_request"
        fun inputSubmit(textRequest: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_TEXT_REQUEST, prepareString(textRequest))
            logEventInternal(KEY_EVENT_SEARCH_INPUT_SUBMIT, bundle)
        }

        private const val KEY_EVENT_SEARCH_SUGGEST_RECEIVED = "search_suggest_recevied"
        fun suggestReceived(textRequest: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_TEXT_REQUEST, prepareString(textRequest))
            logEventInternal(KEY_EVENT_SEARCH_SUGGEST_RECEIVED, bundle)
        }

        private const val KEY_EVENT_SEARCH_SUGGEST_SELECTED = "search_suggest_selected"
        fun suggestSelected() {
            logEventInternal(KEY_EVENT_SEARCH_SUGGEST_SELECTED)
        }

        private const val KEY_EVENT_SEARCH_INPUT_RESET = "search_input_reseted"
        fun inputReset() {
            logEventInternal(KEY_EVENT_SEARCH_INPUT_RESET)
        }

    }

    /**
     * Player interaction events; every one carries the current repeat and shuffle settings
     * alongside the global properties.
     */
    object Player {
        /**
         * Copies the global bundle and adds the stored repeat mode by enum name and the shuffle
         * flag, both read from prefs at call time.
         */
        private fun getPlayerBundle(): Bundle {
            val bundle = getBundle()
            bundle.putString(KEY_PLAYER_PROPERTY_REPEAT, prefs.repeat.name)
            bundle.putBoolean(KEY_PLAYER_PROPERTY_SHUFFLE, prefs.isShuffle)
            return bundle
        }

        private const val KEY_EVENT_PLAYER_OPENED = "player_opened"
        fun playerOpened() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_OPENED, this)
            }
        }

        private const val KEY_EVENT_PLAYER_SEEK = "player_seek"
        fun playerSeek() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_SEEK, this)
            }
        }

        private const val KEY_EVENT_PLAYER_MINIMIZED_BY_BUTTON = "player_minimized_button"
        fun playerMinimizedButton() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_MINIMIZED_BY_BUTTON, this)
            }
        }

        private const val KEY_EVENT_PLAYER_NEXT_BUTTON = "player_next_button"
        fun playerNextButton() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_NEXT_BUTTON, this)
            }
        }

        private const val KEY_EVENT_PLAYER_PREV_BUTTON = "player_prev_button"
        fun playerPrevButton() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_PREV_BUTTON, this)
            }
        }

        private const val KEY_EVENT_PLAYER_NEXT_SWIPE = "player_next_swipe"
        fun playerNextSwipe() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_NEXT_SWIPE, this)
            }
        }

        private const val KEY_EVENT_PLAYER_PREV_SWIPE = "player_prev_swipe"
        fun playerPrevSwipe() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_PREV_SWIPE, this)
            }
        }

        private const val KEY_EVENT_PLAYER_QUEUE_OPEN_BUTTON = "player_queue_opened_button"
        fun playerQueueOpenButton() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_QUEUE_OPEN_BUTTON, this)
            }
        }

        private const val KEY_EVENT_PLAYER_QUEUE_MINIMIZE_BUTTON = "player_queue_minimized_button"
        fun playerQueueMinimizeButton() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_QUEUE_MINIMIZE_BUTTON, this)
            }
        }

        /**
         * Declared below getPlayerBundle but usable there because const values are inlined at
         * compile time.
         */
        private const val KEY_PLAYER_PROPERTY_SHUFFLE = "shuffle_state"
        private const val KEY_EVENT_PLAYER_SHUFFLE = "player_control_shuffle"
        /**
         * Reports the shuffle setting as stored when the call happens, so calling after prefs is
         * updated records the new state.
         */
        fun playerShuffle() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_SHUFFLE, this)
            }
        }

        private const val KEY_PLAYER_PROPERTY_REPEAT = "repeat_state"
        private const val KEY_EVENT_PLAYER_REPEAT = "player_control_repeat"
        /**
         * Like playerShuffle, the repeat state in the bundle is whatever prefs holds at the moment
         * of the call.
         */
        fun playerRepeat() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_REPEAT, this)
            }
        }

        private const val KEY_EVENT_PLAYER_MINI_PAUSE = "player_mini_pause"
        fun playerMiniPause() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_MINI_PAUSE, this)
            }
        }

        private const val KEY_EVENT_PLAYER_MINI_PLAY = "player_mini_play"
        fun playerMiniPlay() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_MINI_PLAY, this)
            }
        }

        private const val KEY_EVENT_PLAYER_BG_NEXT = "player_bg_control_next"
        fun playerBgNext() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_BG_NEXT, this)
            }
        }

        private const val KEY_EVENT_PLAYER_BG_PREV = "player_bg_control_prev"
        fun playerBgPrev() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_BG_PREV, this)
            }
        }

        private const val KEY_EVENT_PLAYER_BG_PAUSE = "player_bg_pause"
        fun playerBgPause() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_BG_PAUSE, this)
            }
        }

        private const val KEY_EVENT_PLAYER_BG_PLAY = "player_bg_play"
        fun playerBgPlay() {
            getPlayerBundle().run {
                logEventInternal(KEY_EVENT_PLAYER_BG_PLAY, this)
            }
        }
    }

    /**
     * Two notification events sent with the shared global bundle and no extra fields.
     */
    object Notification {
        private const val KEY_EVENT_NOTIFICATION_RECEIVE = "notification_receive_custom"
        @Suppress("unused")
        fun receive() {
            logEventInternal(KEY_EVENT_NOTIFICATION_RECEIVE)
        }

        private const val KEY_EVENT_NOTIFICATION_OPEN = "notification_open_custom"
        @Suppress("unused")
        fun open() {
            logEventInternal(KEY_EVENT_NOTIFICATION_OPEN)
        }
    }

    /**
     * Content actions such as likes, shares, menus and downloads, with content types mapped to
     * numeric text.
     */
    object Functional {
        private const val KEY_EVENT_FUNCTIONAL_LIKE = "f_like"
        private const val KEY_EVENT_PROPERTY_CONTENT_ID = "content_id"
        private const val KEY_EVENT_PROPERTY_LIKE_TYPE = "content_type"

        /**
         * Passes types 1 to 4 through unchanged and maps any other value to 0, returning the
         * number as text.
         */
        private fun likeContentTypeToString(contentType: Int): String {
            return when (contentType) {
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                else -> 0
            }.toString()
        }

        // Download reports content types 3 and 4 swapped
        private fun downloadContentTypeToString(contentType: Int): String {
            // Values outside 1 to 4 become 0, as in likeContentTypeToString.
            return when (contentType) {
                1 -> 1
                2 -> 2
                3 -> 4
                4 -> 3
                else -> 0
            }.toString()
        }

        /**
         * Numbers the data types 1 to 6 for the menu_type field; any other DataType is sent as 0.
         */
        private fun dataTypeToString(dataType: DataType): String {
            return when (dataType) {
                DataType.ARTIST -> 1
                DataType.ALBUM -> 2
                DataType.TRACK -> 3
                DataType.SELECTION -> 4
                DataType.PLAYLIST -> 5
                DataType.PLAYER -> 6
                else -> 0
            }.toString()
        }

        /**
         * Like and dislike share the same id and content type keys and differ only in event name.
         */
        fun like(id: Int, contentType: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_CONTENT_ID, id)
            bundle.putString(KEY_EVENT_PROPERTY_LIKE_TYPE, likeContentTypeToString(contentType))
            logEventInternal(KEY_EVENT_FUNCTIONAL_LIKE, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_DISLIKE = "f_like_removed"
        fun dislike(id: Int, contentType: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_CONTENT_ID, id)
            bundle.putString(KEY_EVENT_PROPERTY_LIKE_TYPE, likeContentTypeToString(contentType))
            logEventInternal(KEY_EVENT_FUNCTIONAL_DISLIKE, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_PLAYLIST_CREATED = "f_playlist_created"
        private const val KEY_EVENT_PROPERTY_PLAYLIST_NAME = "playlist_name"
        fun playlistCreated(name: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_PLAYLIST_NAME, prepareString(name))
            logEventInternal(KEY_EVENT_FUNCTIONAL_PLAYLIST_CREATED, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_PLAYLIST_DELETED = "f_playlist_deleted"
        fun playlistDeleted(name: String) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_PLAYLIST_NAME, prepareString(name))
            logEventInternal(KEY_EVENT_FUNCTIONAL_PLAYLIST_DELETED, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_SHARE = "f_share"
        private const val KEY_EVENT_PROPERTY_MENU_TYPE = "menu_type"
        /**
         * The share id goes under content_id and the data type number under menu_type.
         */
        fun shared(dataType: DataType, shareId: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_CONTENT_ID, shareId)
            bundle.putString(KEY_EVENT_PROPERTY_MENU_TYPE, dataTypeToString(dataType))
            logEventInternal(KEY_EVENT_FUNCTIONAL_SHARE, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_SHARE_COMPLETED = "f_share_complete"
        fun shareCompleted() {
            logEventInternal(KEY_EVENT_FUNCTIONAL_SHARE_COMPLETED)
        }

        private const val KEY_EVENT_FUNCTIONAL_MENU_OPENED = "f_menu_opened"
        fun menuOpened(dataType: DataType) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_MENU_TYPE, dataTypeToString(dataType))
            logEventInternal(KEY_EVENT_FUNCTIONAL_MENU_OPENED, bundle)
        }

        private const val KEY_EVENT_FUNCTIONAL_MENU_ITEM_SELECTED = "f_menu_item_selected"
        private const val KEY_EVENT_PROPERTY_MENU_ITEM = "menu_item"
        /**
         * Sends the enum constant's name, so renaming a MenuItem constant changes the reported
         * value.
         */
        fun menuItemSelected(itemName: MenuItem) {
            val bundle = getBundle()
            bundle.putString(KEY_EVENT_PROPERTY_MENU_ITEM, itemName.name)
            logEventInternal(KEY_EVENT_FUNCTIONAL_MENU_ITEM_SELECTED, bundle)
        }

        private const val KEY_EVENT_PROPERTY_DOWNLOAD_TYPE = "content_type"
        private const val KEY_EVENT_FUNCTIONAL_DOWNLOAD = "f_download"
        /**
         * Uses the same content_type key as likes, but with the 3 and 4 swap from
         * downloadContentTypeToString.
         */
        fun download(id: Int, contentType: Int) {
            val bundle = getBundle()
            bundle.putInt(KEY_EVENT_PROPERTY_CONTENT_ID, id)
            bundle.putString(KEY_EVENT_PROPERTY_DOWNLOAD_TYPE, downloadContentTypeToString(contentType))
            logEventInternal(KEY_EVENT_FUNCTIONAL_DOWNLOAD, bundle)
        }

        enum class MenuItem {
            AddToPlaylist,
            CreatePlaylist,
            Download,
            GoToAlbum,
            GoToArtist,
            Like,
            Playlist,
            Remove,
            RenamePlaylist,
            Repeat,
            Share,
            Shuffle
        }
    }

    /**
     * Settings screen events; two of them also refresh user properties before logging.
     */
    object Settings {
        private const val KEY_EVENT_SETTINGS_FEEDBACK_BUTTON_PRESSED = "settings_feedback_button_pressed"
        fun feedbackButtonPressed() {
            logEventInternal(KEY_EVENT_SETTINGS_FEEDBACK_BUTTON_PRESSED)
        }

        private const val KEY_EVENT_SETTINGS_FEEDBACK_SENT = "settings_feedback_sent"
        /**
         * Marks feedback as sent in Firebase user properties before logging the event; it does not
         * write prefs.
         */
        fun feedbackSent() {
            setFeedbackSent(true)
            logEventInternal(KEY_EVENT_SETTINGS_FEEDBACK_SENT)
        }

        private const val KEY_EVENT_SETTINGS_LANGUAGE_CHANGED = "settings_language_changed"
        fun languageChanged() {
            logEventInternal(KEY_EVENT_SETTINGS_LANGUAGE_CHANGED)
        }

        private const val KEY_EVENT_SETTINGS_SUBSCRIPTION_CHANGE_REQUEST = "settings_subscription_change_requested"
        fun subscriptionChangeRequest() {
            logEventInternal(KEY_EVENT_SETTINGS_SUBSCRIPTION_CHANGE_REQUEST)
        }

        private const val KEY_EVENT_SETTINGS_CONNECTION_MODE_CHANGED = "settings_connection_mode_changed"
        fun connectionModeChanged() {
            logEventInternal(KEY_EVENT_SETTINGS_CONNECTION_MODE_CHANGED)
        }

        private const val KEY_EVENT_SETTINGS_THEME_CHANGED = "settings_theme_changed"
        /**
         * Re-reads prefs.theme, so the new theme must be stored before this call or the old one is
         * reported.
         */
        fun themeChanged() {
            setTheme(prefs.theme)
            logEventInternal(KEY_EVENT_SETTINGS_THEME_CHANGED)
        }

        private const val KEY_EVENT_SETTINGS_LOGOUT_PRESSED = "settings_logout_pressed"
        fun logoutPressed() {
            logEventInternal(KEY_EVENT_SETTINGS_LOGOUT_PRESSED)
        }
    }

    /**
     * A single subscription event with the shared global bundle.
     */
    object Subscription {
        private const val KEY_EVENT_SUBSCRIPTION_SUSPENDED = "subscription_suspended"
        fun subscriptionSuspended() {
            logEventInternal(KEY_EVENT_SUBSCRIPTION_SUSPENDED)
        }
    }

    /**
     * Banner click and bonus activation events, both with the shared global bundle.
     */
    object Beeline4gBonus {
        private const val KEY_EVENT_CLICK_BANNER = "click_4g_banner"
        fun clickBanner() {
            logEventInternal(KEY_EVENT_CLICK_BANNER)
        }

        private const val KEY_EVENT_ACTIVATE_BONUS = "try_to_activate_bonus"
        fun activateBonus() {
            logEventInternal(KEY_EVENT_ACTIVATE_BONUS)
        }
    }

    /**
     * Reports 1 when notifications are enabled for the app and 2 otherwise, checked at the moment
     * of the call.
     */
    private fun setPushPermissionGranted() {
        setUserPropertyInternal(
            KEY_PROPERTY_PUSH_PERMISSION_GRANTED,
            (if (NotificationManagerCompat.from(context).areNotificationsEnabled()) 1 else 2).toString()
        )
    }

    /**
     * Without an explicit bundle the shared global bundle itself is passed, so events with no
     * parameters carry exactly the current global properties.
     */
    private fun logEventInternal(eventName: String, bundle: Bundle = globalEventsProperties) {
        firebaseInstance.logEvent(eventName, bundle)
    }
}
