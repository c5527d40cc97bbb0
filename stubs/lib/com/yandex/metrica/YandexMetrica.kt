// Stand-in for Yandex AppMetrica (com.yandex.metrica: YandexMetrica, YandexMetricaConfig): not served by any
// registry reachable here. Written from this app's callers; only the members they use. Events go to android.util.Log.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

class YandexMetricaConfig private constructor(val apiKey: String, val statisticsSending: Boolean) {
    class Builder internal constructor(private val apiKey: String) {
        private var statisticsSending = true
        fun withStatisticsSending(enabled: Boolean) = apply { statisticsSending = enabled }
        fun build() = YandexMetricaConfig(apiKey, statisticsSending)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    private const val TAG = "AppMetrica"

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activate (statistics sending: ${config.statisticsSending})")
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "activity auto tracking on")
    }

    @JvmStatic
    fun setUserProfileID(profileId: String?) {
        Log.i(TAG, "user profile id: $profileId")
    }
}
