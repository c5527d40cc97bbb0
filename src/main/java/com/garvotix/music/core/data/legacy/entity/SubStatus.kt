/*
 * Serializable snapshot of a subscription's type, status, trial, period, allowed changes and
 * SubPrice list, plus a build-dependent monthly benefit number.
 */
package com.garvotix.music.core.data.legacy.entity

import com.crashlytics.android.Crashlytics
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.CompanyName

import java.io.Serializable

data class SubStatus(
        val type: Int,
        val status: Int,
        val trial: Int,
        val periodType: String,
        val changesAvailable: Array<String>,
        val prices: Array<SubPrice>
) : Serializable {

    companion object {

        /**
         * Picks a fixed value from BuildConfig.COMPANY; any company not listed logs a non-fatal
         * exception to Crashlytics and yields 0.
         */
        fun monthSubBenefit(): Int =
                when (BuildConfig.COMPANY) {
                    CompanyName.KCELL -> 10
                    CompanyName.BEELINE -> 15
                    CompanyName.DEVELOP -> -1
                    else -> {
                        Crashlytics.logException(Exception("Benefit is not defined"))
                        0
                    }
                }


    }
}
