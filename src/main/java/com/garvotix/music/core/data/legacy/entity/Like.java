/*
 * Groups the types for likes kept on the device; only Pending, a queued like or unlike, is defined
 * here.
 */
package com.garvotix.music.core.data.legacy.entity;

/** Likes kept on the device. */
public class Like {

    /**
     * A like or unlike not yet sent to the server: row id, the liked item's id and the direction.
     * The kind of item is the action the row was stored under (1 track, 2 album, 3 selection, 4 people).
     */
    public static class Pending {
        /**
         * These are boxed although the constructor takes ints, so they are never null for objects
         * built through it.
         */
        public final Integer id;
        public final Integer itemId;
        private final boolean add;

        public Pending(int id, int itemId, boolean add) {
            this.id = id;
            this.itemId = itemId;
            this.add = add;
        }

        /**
         * isAdd and isRemove are exact opposites; the flag behind them stays private.
         */
        public boolean isAdd() {
            return add;
        }

        public boolean isRemove() {
            return !add;
        }
    }
}
