package com.garvotix.music.fcm

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale
import com.google.firebase.iid.FirebaseInstanceId

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Задача регистрации устройства для создания возможности слать на него
 * push-нотификции
 * */
class RegistrationJobIntentService : JobIntentService(), KoinComponent {

    private val prefs: Prefs by inject()

    override fun onHandleWork(intent: Intent) {

        var gcmToken = prefs.gcmToken

        if (gcmToken == null) {

            // This blocks the work thread until a token listener fires (at most 10 s), so
            // registration below sees the fetched token.
            CountDownLatch(1).run {

                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener {

                        gcmToken = it.token

                        gcmToken?.let {

                            prefs.gcmToken = it
                            // A new token is marked unsent, so a failed registerDevice leaves
                            // startRegistration free to enqueue again.
                            prefs.isGCMTokenSended = false

                        }

                        countDown()

                    }
                    .addOnFailureListener { countDown() }

                await(10, TimeUnit.SECONDS)

            }

        }

        if (gcmToken != null) {

            // The var is captured by the listener lambda, so Kotlin cannot smart-cast it and needs
            // the explicit assertion.
            API.registerDevice(gcmToken!!).also { isSuccess ->

                prefs.isGCMTokenSended = isSuccess

                if (isSuccess)
                    // The locale is stored only on success. A later locale change then fails the
                    // check in startRegistration and triggers re-registration.
                    prefs.gcmLocale = Locale.getCurrentCode()

            }
        }

    }

    companion object {

        /**
         * This must differ from the JOB_ID of other JobIntentServices such as
         * TopicSubscriptionJobIntentService, which uses 2000.
         */
        private const val JOB_ID = 1000

        /**
         * Тут проверка на то, если мы уже отправили токен и не изменился язык
         * по данным сохранненым в [prefs]. Если это так,  то ничего не делаем.
         * */
        @JvmStatic
        fun startRegistration(context: Context, prefs: Prefs) {

            if (
                prefs.isGCMTokenSended
                && Locale.getCurrentCode() == prefs.gcmLocale
            )
                return

            JobIntentService.enqueueWork(
                context,
                RegistrationJobIntentService::class.java,
                JOB_ID,
                Intent(context, RegistrationJobIntentService::class.java)
            )

        }

    }

}
