/*
 * Turns a server status code into a subscription state by its position in the declaration.
 */
package com.garvotix.music.core.data.legacy.entity;

/** Subscription state; the ordinal is the server's code (ACTIVE_SUBSCRIPTION = 1 = User.STATUS_ACTIVE). */
public enum SubStatusStatus {
    NO_SUBSCRIPTION, ACTIVE_SUBSCRIPTION, SUSPEND_SUBSCRIPTION_NO_MONEY, STOPPED_SUBSCRIPTION;

    /** Unknown codes count as no subscription. */
    public static SubStatusStatus fromInt(int code) {
        // With four entries, codes 1 to 3 map by index; 0, negative codes and 4 or more give
        // NO_SUBSCRIPTION.
        return code > 0 && code < values().length ? values()[code] : NO_SUBSCRIPTION;
    }
}
