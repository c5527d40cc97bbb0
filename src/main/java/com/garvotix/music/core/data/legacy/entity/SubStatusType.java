/*
 * Maps a server code for the kind of subscription to one of two kinds.
 */
package com.garvotix.music.core.data.legacy.entity;

/** Kind of an active subscription: User.TYPE_STANDARD (2) or User.TYPE_BUNDLE (4). */
public enum SubStatusType {
    /**
     * The entry order is not a code; fromInt compares the code with User.TYPE_BUNDLE instead.
     */
    STANDARD, BUNDLE;

    /** Any code but TYPE_BUNDLE is the standard kind (the type is read only for an active subscription). */
    public static SubStatusType fromInt(int code) {
        return code == User.TYPE_BUNDLE ? BUNDLE : STANDARD;
    }
}
