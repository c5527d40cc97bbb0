/*
 * Bonus lifecycle states that convert to and from lowercase strings; the four known states
 * round-trip through fromString and toString.
 */
package com.garvotix.music.core.data

enum class BonusState {
    UNDEFINED, AVAILABLE, PENDING, ACTIVE, CLOSED;

    companion object {

        private const val AVAILABLE_STR = "available"
        private const val PENDING_STR = "pending"
        private const val ACTIVE_STR = "active"
        private const val CLOSED_STR = "closed"

        /**
         * Matching is exact and case-sensitive, so "Active" or any unknown text yields UNDEFINED.
         */
        fun fromString(value: String): BonusState {
            return when (value) {
                AVAILABLE_STR -> AVAILABLE
                PENDING_STR -> PENDING
                ACTIVE_STR -> ACTIVE
                CLOSED_STR -> CLOSED
                else -> UNDEFINED
            }
        }
    }

    /**
     * UNDEFINED prints as "undefined", which fromString maps back to UNDEFINED through its else
     * branch.
     */
    override fun toString(): String = when (this) {
        AVAILABLE -> AVAILABLE_STR
        PENDING -> PENDING_STR
        ACTIVE -> ACTIVE_STR
        CLOSED -> CLOSED_STR
        else -> "undefined"
    }

}
