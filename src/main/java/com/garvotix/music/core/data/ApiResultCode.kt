/*
 * Outcome codes held by ApiResult: generic network, authorization and API failures, then user,
 * playlist and bonus errors.
 */
package com.garvotix.music.core.data

enum class ApiResultCode {
    UNDEFINED,
    SUCCESS,
    NO_INTERNET,
    NOT_AUTHORIZED,
    API_ERROR,

    USER_NOT_FOUND,
    PLAYLIST_ALREADY_EXISTS,
    CANNOT_CREATE_PLAYLIST,
    PLAYLIST_NOT_FOUND,
    PLAYLIST_NAME_NOT_SPECIFIED,
    BONUS_ALREADY_ACTIVATED,
    BONUS_IS_NOT_AVAILABLE,
    BONUS_ACTIVATION_ERROR,

    UNKNOWN_ERROR
}
