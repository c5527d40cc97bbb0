/*
 * Parses a playlist's id, title and track count from JSON, and carries them through a Parcel in
 * the order id, title, count.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's playlist; its tracks are fetched separately (API.getTrackList). Equality uses only the id.
 * JSON: id, title, tracks (the track count).
 */
public class Playlist implements Parcelable {
    public int id;
    public String title;
    /** number of tracks */
    public int tracks;

    public Playlist(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public static Playlist fromJson(JSONObject o) throws JSONException {
        // id is required; a missing title becomes "".
        Playlist p = new Playlist(o.getInt("id"), o.optString("title"));
        // Here "tracks" holds a number, unlike the track arrays in the other entities; a missing
        // value reads as 0.
        p.tracks = o.optInt("tracks");
        return p;
    }

    protected Playlist(Parcel in) {
        id = in.readInt();
        title = in.readString();
        tracks = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(tracks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two playlists with the same id but different titles or counts are equal, so a lookup
        // such as indexOf finds an entry by id even after its title or count has changed.
        return o instanceof Playlist && ((Playlist) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
