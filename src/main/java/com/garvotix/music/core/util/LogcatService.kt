/*
 * Copies warning-level and higher system log output into Logger's file in the background. run
 * enqueues the work using the Koin-injected Context. onHandleWork then reads logcat's output line
 * by line until the stream ends or an exception is thrown.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import java.io.BufferedReader
import java.io.InputStreamReader

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class LogcatService : JobIntentService(), KoinComponent {

    override fun onHandleWork(intent: Intent) {
        Timber.e("start logging")
        try {
            // logcat keeps streaming, so this loop normally blocks while the process runs.
            // Logger.log writes at debug level, which the *:W filter does not read back.
            val process = Runtime.getRuntime().exec("logcat *:W")
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )

            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                line?.apply {
                    Logger.log("Logcat", this)
                }
            }
        } catch (e: Exception) {
            Timber.e("!!!!!!!!!!!!!")
        }
    }

    companion object : KoinComponent {
        private const val JOB_ID = 6000
        private val context: Context by inject()

        fun run() {
            val intent = Intent(context, LogcatService::class.java)
            enqueueWork(
                context,
                LogcatService::class.java, JOB_ID,
                intent
            )
        }
    }
}
