package com.garvotix.music.core.data

import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.data.legacy.entity.User

/**
 * The server's answer on an MSISDN hash: whether it is valid, and then the user it signs in and
 * that user's subscription status.
 */
class HashCheckResult(
    val user: User?,
    val status: SubStatus?,
    val isValid: Boolean?
)
