/*
 * Reports how long a track took to start playing. sendTrackDelay packs the track id, the delay and
 * the current connection type into an intent and queues it on JobIntentService under JOB_ID.
 * onHandleWork later reads those extras back on the service's worker and passes them to
 * API.logPlaydelay. The companion is a KoinComponent so it can get a Context without a caller
 * passing one.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.core.app.JobIntentService
import com.garvotix.music.core.data.legacy.api.API
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import timber.log.Timber

class MonitoringService : JobIntentService() {

    companion object : KoinComponent {
        private const val JOB_ID = 7000

        @JvmStatic
        fun sendTrackDelay(trackId: Int, delayMs: Int) {
            val context: Context = get()
            val intent = Intent(context, MonitoringService::class.java)
            intent.putExtra("trackId", trackId)
            intent.putExtra("delayMs", delayMs)
            // The connection type is captured here, when the work is queued, so it reflects the
            // network at report time rather than when the job eventually runs.
            intent.putExtra("connectionType", getConnectionType(context))
            // JOB_ID must stay unique per service class; another service enqueuing with 7000 would
            // collide in JobIntentService.
            JobIntentService.enqueueWork(context, MonitoringService::class.java, JOB_ID, intent)
        }

        /**
         * Maps the active network to "wifi", "2g", "3g" or "4g". For example, a mobile network
         * with subtype HSPA gives "3g". The result stays empty when there is no active network,
         * its type is neither Wi-Fi nor mobile, or the mobile subtype is not listed.
         */
        private fun getConnectionType(context: Context): String {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var connectionType = ""
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                when (activeNetwork.type) {
                    ConnectivityManager.TYPE_WIFI -> connectionType = "wifi"
                    ConnectivityManager.TYPE_MOBILE -> when (activeNetwork.subtype) {
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM -> connectionType = "2g"
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> connectionType = "3g"
                        TelephonyManager.NETWORK_TYPE_LTE,
                        TelephonyManager.NETWORK_TYPE_IWLAN -> connectionType = "4g"
                    }
                }
            }

            return connectionType
        }
    }

    override fun onHandleWork(intent: Intent) {
        // These keys must match those written in sendTrackDelay; a missing int extra reads as 0.
        val trackId = intent.getIntExtra("trackId", 0)
        val delayMs = intent.getIntExtra("delayMs", 0)
        val connectionType = intent.getStringExtra("connectionType")
        try {
            // Any exception is only logged, so a failed report ends this work item without
            // escaping the job and without being queued again by this code.
            API.logPlaydelay(trackId, delayMs, connectionType)
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }
}
