/*
 * Parses an artist page in one step into final fields; the lists themselves can still be changed
 * by whoever holds them.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An artist's page: the artist, the genres, tracks, albums and selections (collections).
 * JSON: people (object); categories, tracks, albums, collections (arrays of objects).
 */
public class PersonCard {
    public final People people;
    public final List<Category> categories;
    public final List<Track> tracks;
    public final List<Album> albums;
    public final List<Selection> collections;

    public PersonCard(People people, List<Category> categories, List<Track> tracks, List<Album> albums,
                      List<Selection> collections) {
        this.people = people;
        this.categories = categories;
        this.tracks = tracks;
        this.albums = albums;
        this.collections = collections;
    }

    public static PersonCard fromJson(JSONObject o) throws JSONException {
        // people is required, so getJSONObject throws if it is missing, while each missing array
        // becomes an empty list; the JSON key collections is parsed as Selection objects.
        return new PersonCard(People.fromJson(o.getJSONObject("people")),
                Entities.list(o.optJSONArray("categories"), Category::fromJson),
                Entities.list(o.optJSONArray("tracks"), Track::fromJson),
                Entities.list(o.optJSONArray("albums"), Album::fromJson),
                Entities.list(o.optJSONArray("collections"), Selection::fromJson));
    }
}
