/*
 * Wraps the array of artists returned for a genre choice; a missing array gives an empty list,
 * while one malformed artist makes fromJson throw.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Artists offered for the chosen genres.
 * JSON: peoples (array of People objects).
 */
public class PeopleByGenres {
    public ArrayList<People> peoples = new ArrayList<>();

    public static PeopleByGenres fromJson(JSONObject o) throws JSONException {
        PeopleByGenres p = new PeopleByGenres();
        p.peoples = Entities.list(o.optJSONArray("peoples"), People::fromJson);
        return p;
    }
}
