/*
 * Parses the user's liked items from one JSON object into four typed lists, plus the id of the
 * playlist behind each kind. Objects are filled only through fromJson; the field defaults matter
 * only for instances built with the plain constructor.
 */
package com.garvotix.music.core.data.legacy.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's liked items as the server keeps them, with the ids of the server-side playlists that
 * hold each kind.
 * JSON: playlistTracksId, playlistAlbumsId, playlistCollectionsId, playlistPeoplesId (ints);
 * tracks, albums, selections, peoples (arrays of objects).
 */
public class MyCollection {
    public int playlistTracksId;
    public int playlistAlbumsId;
    public int playlistCollectionsId;
    public int playlistPeoplesId;
    public List<Track> tracks = new ArrayList<>();
    public List<Album> albums = new ArrayList<>();
    public List<Selection> selections = new ArrayList<>();
    public List<People> peoples = new ArrayList<>();

    public static MyCollection fromJson(JSONObject o) throws JSONException {
        MyCollection c = new MyCollection();
        // optInt turns a missing playlist id into 0 rather than an error.
        c.playlistTracksId = o.optInt("playlistTracksId");
        c.playlistAlbumsId = o.optInt("playlistAlbumsId");
        c.playlistCollectionsId = o.optInt("playlistCollectionsId");
        c.playlistPeoplesId = o.optInt("playlistPeoplesId");
        // Each list replaces its default; a missing array gives an empty list, but a single bad
        // element throws and aborts the whole collection.
        c.tracks = Entities.list(o.optJSONArray("tracks"), Track::fromJson);
        c.albums = Entities.list(o.optJSONArray("albums"), Album::fromJson);
        c.selections = Entities.list(o.optJSONArray("selections"), Selection::fromJson);
        c.peoples = Entities.list(o.optJSONArray("peoples"), People::fromJson);
        return c;
    }
}
