/*
 * Builds an artist from server JSON or from a Parcel, writes it back to a Parcel, and supplies its
 * share id and link. The two-argument constructor makes a bare artist with only an id and a name,
 * and fromJson starts from it and fills in the rest. The Parcel read order must match
 * writeToParcel field for field.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An artist. Equality uses only the id.
 * JSON: id, name, cover, description, trackCount, albumsCount, genres (genre ids).
 */
public class People implements IShare, Parcelable {
    public int id;
    public String name = "";
    public String cover;
    public String description;
    public int trackCount;
    public int albumsCount;
    public List<Integer> genres;

    public People(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static People fromJson(JSONObject o) throws JSONException {
        // id is required and throws when missing; a missing name becomes "".
        People p = new People(o.getInt("id"), o.optString("name"));
        p.cover = Entities.str(o, "cover");
        p.description = Entities.str(o, "description");
        // Missing counts read as 0.
        p.trackCount = o.optInt("trackCount");
        p.albumsCount = o.optInt("albumsCount");
        // After parsing, genres is always a list, empty when the key is missing; an artist built
        // with the constructor still has null genres, which the Parcel keeps as null through the
        // -1 marker of writeInts.
        p.genres = Entities.ints(o.optJSONArray("genres"));
        return p;
    }

    protected People(Parcel in) {
        id = in.readInt();
        name = in.readString();
        cover = in.readString();
        description = in.readString();
        trackCount = in.readInt();
        albumsCount = in.readInt();
        genres = Entities.readInts(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(description);
        dest.writeInt(trackCount);
        dest.writeInt(albumsCount);
        Entities.writeInts(dest, genres);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<People> CREATOR = new Creator<People>() {
        @Override
        public People createFromParcel(Parcel in) {
            return new People(in);
        }

        @Override
        public People[] newArray(int size) {
            return new People[size];
        }
    };

    @Override
    public int getShareId() {
        return id;
    }

    @Override
    public String getShareLink() {
        return "https://music.example/artists/" + id + "/";
    }

    @Override
    public String getSharingText() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // The test uses instanceof, so a subclass with the same id counts as equal, and hashCode
        // returns the id to stay consistent.
        return o instanceof People && ((People) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
