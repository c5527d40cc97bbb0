/*
 * Repeat off, repeat the current item, or repeat the whole list.
 */
package com.garvotix.music.core.player

enum class PlayerRepeat { NONE, ONE, ALL }
