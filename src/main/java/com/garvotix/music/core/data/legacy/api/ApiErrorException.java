/*
 * Carries a numeric error code along with the exception message, so callers can branch on the code
 * rather than on the text.
 */
package com.garvotix.music.core.data.legacy.api;

/** The server answered a call with a negative code (see callers for the codes they know). */
public class ApiErrorException extends Exception {
    public final int errorcode;

    public ApiErrorException(int errorcode, String message) {
        super(message);
        this.errorcode = errorcode;
    }
}
