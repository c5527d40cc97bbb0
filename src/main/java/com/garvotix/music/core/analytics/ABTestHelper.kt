/*
 * Loads Firebase Remote Config under a time limit and runs an experiment on whether the monthly
 * tariff is the default choice. tryFetchRemoteConfig sets bundled defaults and, only for the
 * DEVELOP and BEELINE builds, fetches and activates remote values, then calls its callback once.
 * MonthlyTariffAsDefault reads a long flag from that config. Its configure stores the user's
 * group, phone and hash in Prefs and may mark the experiment for activation, and activate later
 * sends the analytics event once. configure reads the flag directly, so it reflects fetched values
 * only when run after the fetch completes.
 */
package com.garvotix.music.core.analytics

import android.os.Handler

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object ABTestHelper : KoinComponent {

    private val prefs: Prefs by inject()

    private const val DEFAULT_TIMEOUT_MS = 10000L


    fun tryFetchRemoteConfig(
        completeCallback: () -> Unit,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ) {
        val remoteConfig = Firebase.remoteConfig

        var completeExecuted = false

        // Колбэк вызывается только один раз: либо по таймауту, либо после загрузки конфига
        val delayedComplete = {
            if (!completeExecuted) {
                completeExecuted = true
                completeCallback()
            }
        }

        // Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
        // With the 10000 ms default, the callback fires after 10 s even if Firebase never answers.
        Handler().postDelayed({ delayedComplete() }, timeoutMs)

        @Suppress("SENSELESS_COMPARISON")
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener { defaultsTask ->
            if (BuildConfig.COMPANY == CompanyName.DEVELOP || BuildConfig.COMPANY == CompanyName.BEELINE) {
                val settings = remoteConfigSettings {
                    // 6 s is below the 10 s guard, so a normal fetch usually finishes before the
                    // timeout fires.
                    fetchTimeoutInSeconds = 6
                }

                @Suppress("SENSELESS_COMPARISON")
                remoteConfig.setConfigSettingsAsync(settings).addOnCompleteListener { confSetTask ->
                    remoteConfig.fetchAndActivate().addOnCompleteListener { fetchActTask ->
                        delayedComplete()
                    }
                }
            } else {
                // Other builds rely only on the bundled defaults.
                delayedComplete()
            }
        }
    }


    object MonthlyTariffAsDefault {

        private const val KEY_MONTHLY_TARIFF_IS_DEFAULT = "monthly_tariff_as_default"

        /**
         * Set by configure, and cleared by activate or by configure when no tariff choice exists;
         * it is held only in memory.
         */
        private var needActivate: Boolean = false

        fun getRemoteConfigValue(): Long {
            return Firebase.remoteConfig.getLong(
                KEY_MONTHLY_TARIFF_IS_DEFAULT
            )
        }

        fun valueIsDefault(): Boolean {
            // A value of -1 counts as unset for this user, and no activation is scheduled then.
            return getRemoteConfigValue() == -1L
        }

        fun needParticipate() = prefs.exMonthlyTariffIsDefault

        fun configure(
            phone: String?,
            msisdnHash: String?,
            subStatus: SubStatus?
        ) {
            if (BuildConfig.COMPANY != CompanyName.BEELINE && BuildConfig.COMPANY != CompanyName.DEVELOP) {
                return
            }

            // A subscription has options only when it exists, offers more than one change and has
            // a blank period type.
            val serviceSubIsActive = subStatus != null
            val serviceSubHasOptions = serviceSubIsActive
                    && subStatus!!.changesAvailable.size > 1 && subStatus.periodType.isBlank()
            if (serviceSubHasOptions) {
                if (subStatus!!.changesAvailable.contains(SubPriceType.MONTHLY.toString())) {
                    prefs.exMonthlyTariffIsDefault = isInExperimentGroup()
                    prefs.exPhoneNumber = phone
                    prefs.experimentalMsisdnHash = msisdnHash

                    if (!valueIsDefault()) {
                        needActivate = true
                    }
                }
            } else {
                // Without options, participation is kept only when the same non-blank phone or
                // hash was recorded earlier, and the group is recomputed; anyone else is taken
                // out.
                needActivate = false

                val phoneIsTheSame = !prefs.exPhoneNumber.isNullOrBlank()
                        && prefs.exPhoneNumber == phone
                val hashIsTheSame = !prefs.experimentalMsisdnHash.isNullOrBlank()
                        && prefs.experimentalMsisdnHash == msisdnHash

                if (phoneIsTheSame || hashIsTheSame) {
                    prefs.exMonthlyTariffIsDefault = isInExperimentGroup()
                } else {
                    prefs.exMonthlyTariffIsDefault = false
                }
            }
        }

        fun activate() {
            if (needActivate) {
                // Sends once per configure call that set the flag; repeated calls do nothing until
                // configure sets it again.
                Analytics.Auth.activateExperiment2003()
                needActivate = false
            }
        }

        private fun isInExperimentGroup(): Boolean {
            // Only a remote value of exactly 1 puts the user in the experiment group.
            return getRemoteConfigValue() == 1L
        }
    }

}
