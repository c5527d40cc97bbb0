/*
 * Serializable price for one subscription subtype; isMonthly and isDaily compare subtype with
 * SubPriceType constants' string forms.
 */
package com.garvotix.music.core.data.legacy.entity

import java.io.Serializable

data class SubPrice(val subtype: String, val price: Int) : Serializable {

    val isMonthly: Boolean
        get() = subtype == SubPriceType.MONTHLY.toString()

    val isDaily: Boolean
        get() = subtype == SubPriceType.DAILY.toString()
}
