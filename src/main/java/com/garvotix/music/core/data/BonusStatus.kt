package com.garvotix.music.core.data

import java.io.Serializable

/**
 * Serializable pair of a bonus state and its remaining day count.
 */
class BonusStatus(val state: BonusState, val daysLeft: Int) : Serializable
