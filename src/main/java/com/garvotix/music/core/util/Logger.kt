/*
 * Sends each log call to Logcat and appends it to a text file in the app's internal files
 * directory. Each public method writes Logcat at its level, then passes a level-prefixed tag to
 * logToFile. The file path is built from the Koin-injected Context when the object is first used,
 * so that Context must already be registered.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.io.appendText

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Logger : KoinComponent {
    private const val fileName = "/ENAZA_logs.txt"
    private val context: Context by inject()
    /**
     * Evaluated during object initialization, which resolves the injected Context right away.
     */
    private val file = File(context.filesDir.path + fileName)

    /**
     * Returns false when creation throws IOException or the existing file is unwritable, so
     * logToFile skips the file while Logcat output still happens.
     */
    private fun createFileIfNotExists(): Boolean {
        return if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                false
            }
        } else file.canWrite()
    }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
        logToFile(tag, message)
    }

    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
        logToFile("Warning: $tag", message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
        logToFile("Info: $tag", message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
        logToFile("ERROR: $tag", message)
    }

    fun logException(tag: String, message: String, exception: Exception) {
        val sw = StringWriter()
        // The full stack trace is appended after the message in both outputs.
        exception.printStackTrace(PrintWriter(sw))
        val exceptionAsString = sw.toString()
        Log.e(tag, "$message $exceptionAsString")
        logToFile("ERROR: $tag", "$message $exceptionAsString")
    }

    private fun logToFile(tag: String, message: String) {
        if (!createFileIfNotExists()) return
        val formatter = SimpleDateFormat("yyyy/MM/dd hh:mm:ss")
        val now = Calendar.getInstance()
        val date = formatter.format(now.time)
        // Each entry starts on a new line and is followed by a dashed separator line.
        file.appendText("\n$date: $tag: $message")
        file.appendText("\n------------------------------------------")
    }

}
