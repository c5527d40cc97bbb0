/*
 * Rebuilds this device's FCM topic subscriptions: one language topic for the current locale, plus
 * one topic per preferred genre id when the user is authenticated. It first unsubscribes from five
 * fixed language topics and from every numbered genre topic, then subscribes to the computed list.
 * It then records completion in prefs so that subscribe() stops enqueuing the job.
 */
package com.garvotix.music.fcm

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale
import com.garvotix.music.recommendations.holder.GenreHolder
import com.google.firebase.messaging.FirebaseMessaging

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class TopicSubscriptionJobIntentService : JobIntentService(), KoinComponent {

    private val prefs: Prefs by inject()

    override fun onHandleWork(intent: Intent) {

        val topics = mutableListOf("lang_${Locale.getCurrentCode()}")

        if (Auth.isAuth()) {

            // A null preferences result ends the job before any unsubscribe and leaves
            // isTopicSubscribed false, so the next subscribe() call enqueues the job again.
            val userPreferences = API.getPreferences() ?: return

            userPreferences.genreIds.forEach {

                topics.add("genre_$it")

            }
        }

        FirebaseMessaging.getInstance().apply {

            unsubscribeFromTopic("lang_ru")
            unsubscribeFromTopic("lang_en")
            unsubscribeFromTopic("lang_kz")
            unsubscribeFromTopic("lang_uz")
            unsubscribeFromTopic("lang_tg")

            // Genre topics are cleared by number from 1 to the count of GenreType values; with 5
            // types this covers genre_1 through genre_5.
            for (i in 1..GenreHolder.GenreType.values().size) {

                unsubscribeFromTopic("genre_$i")

            }

            // These subscriptions are requested after the unsubscribe calls, so the current
            // language topic is dropped and then requested again.
            topics.forEach {

                subscribeToTopic(it)

            }

        }

        // The flag is set as soon as the requests are issued; the job does not wait for their
        // results.
        prefs.isTopicSubscribed = true

    }

    companion object {

        private const val JOB_ID = 2000

        /**
         * Будем подписываться на данный топик только в том случае, если это еще
         * не было сделано при прошлом запуске.
         * */
        @JvmStatic
        fun subscribe(context: Context, prefs: Prefs) {

            if (prefs.isTopicSubscribed) return

            JobIntentService.enqueueWork(
                context,
                TopicSubscriptionJobIntentService::class.java,
                JOB_ID,
                Intent(context, TopicSubscriptionJobIntentService::class.java)
            )

        }

    }
}
