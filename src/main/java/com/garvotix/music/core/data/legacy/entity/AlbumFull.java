/*
 * Extends Album with its track list, which is parsed from JSON after the Album fields and
 * parcelled after them too. fromJson derives trackIds from the tracks, and getCovers gathers the
 * image keys the page needs.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * An album with its tracks; trackIds follow the tracks.
 * JSON: the Album keys plus tracks (Track objects).
 */
public class AlbumFull extends Album {
    public ArrayList<Track> tracks;

    public AlbumFull() {
    }

    public static AlbumFull fromJson(JSONObject o) throws JSONException {
        AlbumFull a = new AlbumFull();
        a.read(o);
        a.tracks = Entities.list(o.optJSONArray("tracks"), Track::fromJson);
        // Built after read so it replaces any trackIds the JSON sent; tracks is never null here,
        // because Entities.list returns an empty list for a missing array.
        a.trackIds = new ArrayList<>();
        for (Track t : a.tracks) a.trackIds.add(t.getId());
        return a;
    }

    /** Every cover the album page needs offline: the album's own and those of its tracks. */
    public Collection<String> getCovers() {
        // The HashSet drops covers that tracks share and gives no order.
        HashSet<String> covers = new HashSet<>();
        if (cover != null) covers.add(cover);
        if (extraCover != null) covers.add(extraCover);
        if (tracks != null) for (Track t : tracks) covers.addAll(t.getAllNeededCovers());
        return covers;
    }

    protected AlbumFull(Parcel in) {
        // Album's fields come first in the Parcel, so tracks must be read after super, exactly as
        // writeToParcel writes them.
        super(in);
        tracks = in.createTypedArrayList(Track.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(tracks);
    }

    public static final Creator<AlbumFull> CREATOR = new Creator<AlbumFull>() {
        @Override
        public AlbumFull createFromParcel(Parcel in) {
            return new AlbumFull(in);
        }

        @Override
        public AlbumFull[] newArray(int size) {
            return new AlbumFull[size];
        }
    };
}
