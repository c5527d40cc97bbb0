/*
 * Builds an album from server JSON or from a Parcel, writes it back to a Parcel, and supplies its
 * share id and link. read fills the shared fields and returns this, so AlbumFull can call it and
 * then add its tracks. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An album as listed (without its tracks; see AlbumFull). Equality uses only the id.
 * JSON: id, name, cover, extraCover, peoples (People objects), trackIds.
 */
public class Album implements IShare, Parcelable {
    public int id;
    public String name = "";
    public String cover;
    public String extraCover;
    public ArrayList<People> peoples = new ArrayList<>();
    public List<Integer> trackIds;

    public Album() {
    }

    public static Album fromJson(JSONObject o) throws JSONException {
        return new Album().read(o);
    }

    Album read(JSONObject o) throws JSONException {
        // id is required: a missing or non-integer id throws and aborts the whole parse, while a
        // missing name becomes "" and missing covers become null.
        id = o.getInt("id");
        name = o.optString("name");
        cover = Entities.str(o, "cover");
        extraCover = Entities.str(o, "extraCover");
        peoples = Entities.list(o.optJSONArray("peoples"), People::fromJson);
        // trackIds stays null when the key is absent, which keeps "not sent" apart from an empty
        // list; Entities.ints turns a value that is not an array into an empty list.
        if (o.has("trackIds")) trackIds = Entities.ints(o.optJSONArray("trackIds"));
        return this;
    }

    /** The peoples' names joined by ", ". */
    public String getPeoplesAsString() {
        // A null peoples list gives ""; people named "A" and "B" give "A, B".
        ArrayList<String> names = new ArrayList<>();
        if (peoples != null) for (People p : peoples) names.add(p.name);
        return TextUtils.join(", ", names);
    }

    protected Album(Parcel in) {
        id = in.readInt();
        name = in.readString();
        cover = in.readString();
        extraCover = in.readString();
        peoples = in.createTypedArrayList(People.CREATOR);
        // readInts turns the -1 marker back into null, so a parcelled album keeps the
        // absent-versus-empty difference.
        trackIds = Entities.readInts(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(extraCover);
        dest.writeTypedList(peoples);
        Entities.writeInts(dest, trackIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int getShareId() {
        return id;
    }

    @Override
    public String getShareLink() {
        return "https://music.example/albums/" + id + "/";
    }

    @Override
    public String getSharingText() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Because the test uses instanceof, an AlbumFull equals a plain Album with the same id,
        // and hashCode returns the id so both agree.
        return o instanceof Album && ((Album) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
