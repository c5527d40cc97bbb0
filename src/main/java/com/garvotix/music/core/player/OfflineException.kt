package com.garvotix.music.core.player

import java.io.IOException

/** A stream that needs the network was asked for in offline mode; reaches the player as a source error. */
class OfflineException : IOException()
