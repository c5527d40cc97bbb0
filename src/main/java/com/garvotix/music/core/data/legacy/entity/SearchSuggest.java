/*
 * Parses the suggestions shown while typing into two final lists, tracks and artists; a missing
 * array becomes an empty list, and a malformed element makes fromJson throw.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Quick suggestions while typing a search.
 * JSON: tracks, peoples (arrays of objects).
 */
public class SearchSuggest {
    public final List<Track> tracks;
    public final List<People> peoples;

    public SearchSuggest(List<Track> tracks, List<People> peoples) {
        this.tracks = tracks;
        this.peoples = peoples;
    }

    public static SearchSuggest fromJson(JSONObject o) throws JSONException {
        return new SearchSuggest(Entities.list(o.optJSONArray("tracks"), Track::fromJson),
                Entities.list(o.optJSONArray("peoples"), People::fromJson));
    }
}
