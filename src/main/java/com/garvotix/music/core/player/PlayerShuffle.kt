/*
 * Shuffle off, on, or a third MANUAL setting.
 */
package com.garvotix.music.core.player

enum class PlayerShuffle { OFF, ON, MANUAL }
