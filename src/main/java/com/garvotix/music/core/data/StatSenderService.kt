/*
 * run() queues an empty intent under JOB_ID. onHandleWork then uploads stored listens with
 * argument 2 via API.setOfflineListening, but only when Auth reports a signed-in user. Listens are
 * cleared only after the post reports success, so unsent data remains for a later run. All
 * exceptions are logged and swallowed.
 */
package com.garvotix.music.core.data

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.StatStorage
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

class StatSenderService : JobIntentService() {
    companion object : KoinComponent {

        /**
         * Must differ from MonitoringService's 7000 so the two services' jobs stay apart.
         */
        private const val JOB_ID = 5000

        /**
         * Injected lazily from Koin, so it is resolved on the first call to run().
         */
        private val context: Context by inject()

        fun run() {
            val intent = Intent(context, StatSenderService::class.java)
            JobIntentService.enqueueWork(context, StatSenderService::class.java, JOB_ID, intent)
        }

    }
    override fun onHandleWork(intent: Intent) {
        try {
            if (!Auth.isAuth()) {
                return
            }

            val data = StatStorage.getListens(2)
            if (data.size > 0) {
                val posted = API.setOfflineListening(data)
                if (posted) {
                    StatStorage.clearListens(2)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }
}
