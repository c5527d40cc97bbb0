/*
 * Maps the two subscription periods to the strings the server uses for them.
 */
package com.garvotix.music.core.data.legacy.entity;

/** Subscription period; toString() is the server's name of it (as in SubPrice.subtype). */
public enum SubPriceType {
    MONTHLY("month"), DAILY("day");

    private final String value;

    SubPriceType(String value) {
        this.value = value;
    }

    /**
     * name() still gives MONTHLY or DAILY, and valueOf expects those names.
     */
    @Override
    public String toString() {
        return value;
    }
}
