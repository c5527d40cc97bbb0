/*
 * Holds a call's result code, nullable value and message; success means SUCCESS.
 */
package com.garvotix.music.core.data

class ApiResult<T>(
    val resultCode: ApiResultCode,
    val value: T?,
    val message: String?
) {

    val isSuccessed: Boolean
        get() = resultCode == ApiResultCode.SUCCESS

}
