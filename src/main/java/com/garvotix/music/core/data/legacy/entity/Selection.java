/*
 * Builds an editorial selection from JSON or from a Parcel, writes it back, and formats its count
 * and total time for display. fromJson takes tracksCount and tracksDuration from the JSON when
 * they are present, and otherwise derives them from the parsed tracks. The Parcel constructor
 * reads the eleven fields in the order writeToParcel writes them.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvotix.music.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A selection (editorial collection of tracks). Equality uses only the id.
 * JSON: id, title, en_title, kz_title, description, cover, extraCover, extraLargeCover,
 * tracks (Track objects, may be absent in lists), tracksCount, tracksDuration (seconds; both
 * default to the given tracks).
 */
public class Selection implements IShare, Parcelable {
    public int id;
    public String title = "";
    public String en_title;
    public String kz_title;
    public String description;
    public String cover;
    public String extraCover;
    public String extraLargeCover;
    public ArrayList<Track> tracks = new ArrayList<>();
    public int tracksCount;
    public int tracksDuration;

    public Selection() {
    }

    public static Selection fromJson(JSONObject o) throws JSONException {
        Selection s = new Selection();
        // id is required; a missing title becomes "", and every optional string is null when
        // missing.
        s.id = o.getInt("id");
        s.title = o.optString("title");
        s.en_title = Entities.str(o, "en_title");
        s.kz_title = Entities.str(o, "kz_title");
        s.description = Entities.str(o, "description");
        s.cover = Entities.str(o, "cover");
        s.extraCover = Entities.str(o, "extraCover");
        s.extraLargeCover = Entities.str(o, "extraLargeCover");
        s.tracks = Entities.list(o.optJSONArray("tracks"), Track::fromJson);
        // Sums getDuration over the parsed tracks as the fallback for tracksDuration; with no
        // tracks array the sum is 0.
        int duration = 0;
        for (Track t : s.tracks) duration += t.getDuration();
        // Server totals win: tracks of 180 and 247 give 2 and 427 by default, but a tracksCount of
        // 30 sent by the server is kept even though only two tracks are present.
        s.tracksCount = o.optInt("tracksCount", s.tracks.size());
        s.tracksDuration = o.optInt("tracksDuration", duration);
        return s;
    }

    /** "12 tracks, 45:07" (minutes:seconds of tracksDuration), as the selection page shows it. */
    public String getCountAndDuration() {
        // The Context is resolved from Koin's global container, so this needs that container
        // started with a Context; tracksCount is passed as the format argument of the string
        // resource.
        String count = KoinJavaComponent.get(Context.class).getString(R.string.tracks_count, tracksCount);
        // 2707 seconds gives 45 and 7, shown as "45:07"; minutes do not roll over into hours, so
        // 3725 becomes "62:05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s, %02d:%02d", count, tracksDuration / 60, tracksDuration % 60);
    }

    protected Selection(Parcel in) {
        id = in.readInt();
        title = in.readString();
        en_title = in.readString();
        kz_title = in.readString();
        description = in.readString();
        cover = in.readString();
        extraCover = in.readString();
        extraLargeCover = in.readString();
        // The tracks are rebuilt through Track.CREATOR as a new list, and the two totals follow in
        // the order they were written.
        tracks = in.createTypedArrayList(Track.CREATOR);
        tracksCount = in.readInt();
        tracksDuration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(en_title);
        dest.writeString(kz_title);
        dest.writeString(description);
        dest.writeString(cover);
        dest.writeString(extraCover);
        dest.writeString(extraLargeCover);
        dest.writeTypedList(tracks);
        dest.writeInt(tracksCount);
        dest.writeInt(tracksDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Selection> CREATOR = new Creator<Selection>() {
        @Override
        public Selection createFromParcel(Parcel in) {
            return new Selection(in);
        }

        @Override
        public Selection[] newArray(int size) {
            return new Selection[size];
        }
    };

    @Override
    public int getShareId() {
        return id;
    }

    @Override
    public String getShareLink() {
        return "https://music.example/selections/" + id + "/";
    }

    @Override
    public String getSharingText() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // The test uses instanceof, so a subclass with the same id is equal, and hashCode returns
        // the id to match.
        return o instanceof Selection && ((Selection) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
