package com.garvotix.music.core.data.legacy.api;

/** The server could not be reached (no connection, offline mode or a network failure). */
public class NetworkUnavaliableException extends Exception {
}
