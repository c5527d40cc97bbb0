/*
 * Four playback states, from idle through loading to playing or paused.
 */
package com.garvotix.music.core.player

enum class PlayerState { IDLE, LOADING, PLAYING, PAUSED }
