/*
 * Converts JSON arrays and objects into lists and maps for the entity parsers. It also writes
 * integer lists and id maps to Parcels in a length-prefixed form that the read methods undo step
 * by step. No instances are made; every helper is static.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** JSON and Parcel helpers shared by the entities. JSON keys are the entities' field names. */
final class Entities {
    private Entities() {
    }

    /**
     * A functional interface of its own, so that method references such as Track::fromJson may
     * throw the checked JSONException, which java.util.function.Function cannot.
     */
    interface Parser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    /** The objects of an array (a missing array gives an empty list). */
    static <T> ArrayList<T> list(JSONArray a, Parser<T> parser) throws JSONException {
        ArrayList<T> res = new ArrayList<>();
        // An element that is not an object, or a parser that throws, ends the loop, and the
        // exception leaves without returning a partial list.
        if (a != null) for (int i = 0; i < a.length(); i++) res.add(parser.parse(a.getJSONObject(i)));
        return res;
    }

    static ArrayList<Integer> ints(JSONArray a) throws JSONException {
        ArrayList<Integer> res = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) res.add(a.getInt(i));
        return res;
    }

    /** {"12": [1, 2]} -> {12: [1, 2]} */
    static HashMap<Integer, List<Integer>> idLists(JSONObject o) throws JSONException {
        HashMap<Integer, List<Integer>> res = new HashMap<>();
        if (o == null) return res;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            // Integer.parseInt throws the unchecked NumberFormatException for a key that is not a
            // decimal int; a value that is not an array becomes an empty list through ints.
            res.put(Integer.parseInt(k), ints(o.optJSONArray(k)));
        }
        return res;
    }

    /** A string value, or null when the key is missing or null. */
    static String str(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so neither case reaches
        // optString.
        return o.isNull(key) ? null : o.optString(key);
    }

    static void writeInts(Parcel dest, List<Integer> list) {
        // -1 marks a null list so readInts can return null instead of an empty list; [5, 7] is
        // written as 2, 5, 7 and an empty list as 0.
        dest.writeInt(list == null ? -1 : list.size());
        if (list != null) for (Integer i : list) dest.writeInt(i);
    }

    static ArrayList<Integer> readInts(Parcel in) {
        int n = in.readInt();
        if (n < 0) return null;
        ArrayList<Integer> res = new ArrayList<>(n);
        for (int i = 0; i < n; i++) res.add(in.readInt());
        return res;
    }

    static void writeIdLists(Parcel dest, Map<Integer, List<Integer>> map) {
        // The map must not be null; each entry is written as its key followed by its list in the
        // writeInts form.
        dest.writeInt(map.size());
        for (Map.Entry<Integer, List<Integer>> e : map.entrySet()) {
            dest.writeInt(e.getKey());
            writeInts(dest, e.getValue());
        }
    }

    static HashMap<Integer, List<Integer>> readIdLists(Parcel in) {
        HashMap<Integer, List<Integer>> res = new HashMap<>();
        // The count read first drives the loop, so a count of zero or less yields an empty map.
        for (int n = in.readInt(); n > 0; n--) res.put(in.readInt(), readInts(in));
        return res;
    }
}
