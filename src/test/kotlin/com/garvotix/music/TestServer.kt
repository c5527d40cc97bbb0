/*
 * Starts the stub server lazily, on first use, and points the API at it.
 */
package com.garvotix.music

import musicserver.MusicServer

/** The music server of stubs/server for tests: started once, the API pointed at it. */
object TestServer {
    val server: MusicServer by lazy { MusicServer.start(0).also { System.setProperty("music.api.base", it.baseUrl()) } }
}
