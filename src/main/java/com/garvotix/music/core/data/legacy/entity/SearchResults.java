/*
 * Holds search hits in four lists; fromJson parses one page, and add merges later pages into the
 * first one in place.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search found, by kind; pages of one search are joined with add().
 * JSON: tracks, peoples, albums, selections (arrays of objects).
 */
public class SearchResults {
    public List<Track> tracks = new ArrayList<>();
    public List<People> peoples = new ArrayList<>();
    public List<Album> albums = new ArrayList<>();
    public List<Selection> selections = new ArrayList<>();

    public static SearchResults fromJson(JSONObject o) throws JSONException {
        SearchResults r = new SearchResults();
        r.tracks = Entities.list(o.optJSONArray("tracks"), Track::fromJson);
        r.peoples = Entities.list(o.optJSONArray("peoples"), People::fromJson);
        r.albums = Entities.list(o.optJSONArray("albums"), Album::fromJson);
        r.selections = Entities.list(o.optJSONArray("selections"), Selection::fromJson);
        return r;
    }

    /** Appends the lists of another page (nothing for null). */
    public void add(SearchResults other) {
        if (other == null) return;
        // These are plain appends: duplicates between pages stay, and other is left unchanged. The
        // lists made by fromJson are ArrayLists, so addAll is allowed on them.
        tracks.addAll(other.tracks);
        peoples.addAll(other.peoples);
        albums.addAll(other.albums);
        selections.addAll(other.selections);
    }
}
