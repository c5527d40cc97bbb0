/*
 * Stores listen rows in SQLite and hands them back by type. addLnsten appends a row stamped with
 * the current time, getListens reads every row of one type in rowid order, and clearListens
 * deletes that type's rows. All three reach the database through db(), so init must run before any
 * of them.
 */
package com.garvotix.music.core.data.legacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens kept until StatSenderService uploads them (type 2: played from a downloaded file), in
 * table "listen" of DB's database.
 */
public class StatStorage {

    public static class Listen {
        public final int trackId;
        /** epoch ms */
        public final long time;

        Listen(int trackId, long time) {
            this.trackId = trackId;
            this.time = time;
        }
    }

    /**
     * Opens the database that DB and StatStorage share; App calls it at its start.
     */
    public static void init(Context context) {
        DB.open(context);
    }

    /**
     * Looks up the handle on every call instead of caching it, by reading the db field of
     * DB.instance().
     */
    private static SQLiteDatabase db() {
        return DB.instance().db;
    }

    public static void addLnsten(int trackId, int type) {
        ContentValues v = new ContentValues();
        v.put("track_id", trackId);
        v.put("type", type);
        v.put("time", System.currentTimeMillis());
        // The type is stored exactly as given, and getListens and clearListens later select rows
        // by that same value.
        db().insert("listen", null, v);
    }

    /**
     * The try-with-resources closes the cursor even if reading a row throws; with no rows of the
     * type, the result is an empty list, never null.
     */
    public static List<Listen> getListens(int type) {
        List<Listen> res = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT track_id, time FROM listen WHERE type = ? ORDER BY rowid", new String[]{String.valueOf(type)})) {
            while (c.moveToNext()) res.add(new Listen(c.getInt(0), c.getLong(1)));
        }
        return res;
    }

    /**
     * Removes every row of the given type, not only the rows an earlier getListens returned.
     */
    public static void clearListens(int type) {
        db().delete("listen", "type = ?", new String[]{String.valueOf(type)});
    }
}
