/*
 * Background job that checks authorization state. For an authorized user it fetches the
 * subscription status and passes it to Auth; otherwise it tries to obtain an MSISDN hash and
 * stores it in Prefs. run() enqueues the job under a fixed job id, and any exception is logged and
 * dropped.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.NetworkUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class AutoAuthAndStatusService : JobIntentService(), KoinComponent {

    companion object : KoinComponent {
        private const val JOB_ID = 4000
        /**
         * Injected into the companion so run() needs no Context from its caller.
         */
        private val context: Context by inject()

        fun run() {
            val i = Intent(context, AutoAuthAndStatusService::class.java)
            enqueueWork(context, AutoAuthAndStatusService::class.java, JOB_ID, i)
        }
    }

    private val prefs: Prefs by inject()
    private val networkUtils: NetworkUtils by inject()

    override fun onHandleWork(intent: Intent) {
        try {
            if (Auth.isAuth()) {
                val s = API.getSubStatus()
                if (s != null) {
                    Auth.setSubscriptionStatus(s, true)
                }
            } else {
                //пробуем авторизовать
                var hash = prefs.msisdnHash
                // A stored hash is reused. A new one is requested only when not connected over
                // Wi‑Fi; otherwise it stays null.
                if (hash == null) {
                    hash =
                        if (!networkUtils.isConnectedViaWifi) API.getMSISDNHashUnsafe() else null
                }
                // A null or empty hash is saved as null, so an empty stored hash gets cleared.
                if (hash != null && hash.isNotEmpty()) {
                    prefs.msisdnHash = hash
                } else {
                    prefs.msisdnHash = null
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

}
