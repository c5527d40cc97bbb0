/*
 * Reads a verification code from an SMS received through the SMS Retriever API and passes it on
 * inside the app. On success, the first four-digit run in the message goes out as a local
 * broadcast, ACTION_SMS_RECEIVED with EXTRA_SMS_CODE. A message without a code, or a timeout, is
 * only reported to Crashlytics, and only when Fabric is initialized.
 */
package com.garvotix.music.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.fabric.sdk.android.Fabric
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SmsBroadcastReceiver : BroadcastReceiver(), KoinComponent {

	companion object {
		const val ACTION_SMS_RECEIVED = "ACTION_SMS_RECEIVED"
		const val EXTRA_SMS_CODE = "EXTRA_SMS_CODE"
	}

	/**
	 * Matches any four consecutive digits, so a longer digit run yields its first four.
	 */
	private val codePattern: Regex = Regex("(\\d{4})")
	private val bm: LocalBroadcastManager by inject()

	override fun onReceive(context: Context, intent: Intent) {
		// TODO Проверить как работает этот код
		if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
			val extras = intent.extras
			extras ?: return
			val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status
			// Status codes other than success and timeout are ignored.
			when (status.statusCode) {
				CommonStatusCodes.SUCCESS -> {
					// Get SMS message contents
					val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
					val pass = codePattern.find(message)?.value
					if (pass != null) {
						// Отсылаем пользователю информацию кода
						val mIntent = Intent(ACTION_SMS_RECEIVED)
						mIntent.putExtra(EXTRA_SMS_CODE, pass)
						bm.sendBroadcast(mIntent)
					} else if (Fabric.isInitialized()) {
						Crashlytics.logException(Exception("sms code not found"))
					}
				}
				CommonStatusCodes.TIMEOUT -> {
					if (Fabric.isInitialized()) {
						Crashlytics.logException(Exception("sms timeout"))
					}
				}
			}
		}
	}

}
