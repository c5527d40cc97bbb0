/*
 * Two kinds of player failure: a bad source or no authorization.
 */
package com.garvotix.music.core.player

enum class PlayerErrorType { SOURCE_ERROR, NOT_AUTHORIZED }
