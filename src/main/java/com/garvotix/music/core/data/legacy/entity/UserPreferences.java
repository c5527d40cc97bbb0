/*
 * Parses a user's chosen genre and artist ids from JSON into two integer lists. A missing key
 * makes optJSONArray pass null to Entities.ints, and the empty defaults last only until fromJson
 * replaces them.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The genres and artists a user chose.
 * JSON: genreIds, peopleIds (arrays of ids).
 */
public class UserPreferences {
    public ArrayList<Integer> genreIds = new ArrayList<>();
    public ArrayList<Integer> peopleIds = new ArrayList<>();

    public static UserPreferences fromJson(JSONObject o) throws JSONException {
        UserPreferences p = new UserPreferences();
        p.genreIds = Entities.ints(o.optJSONArray("genreIds"));
        p.peopleIds = Entities.ints(o.optJSONArray("peopleIds"));
        return p;
    }
}
