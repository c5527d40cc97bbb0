/*
 * Wraps any exception as an IOException, keeping it as the cause.
 */
package com.garvotix.music.core.player

import java.io.IOException

class GetStreamingLinkException(e: Exception) : IOException(e)
