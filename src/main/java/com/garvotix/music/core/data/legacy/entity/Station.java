/*
 * Exposes a radio stream to the player through IPlayable. It is parsed from JSON or rebuilt from a
 * Parcel, and it answers the player with fixed values where a live stream has nothing to offer: no
 * duration, no like, no local file. The Parcel constructor reads the six fields in the order
 * writeToParcel writes them. equals and hashCode both use only id, so two objects with one id but
 * different titles are the same station in lists, sets and maps.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import java.io.File;

/**
 * A radio station: a live http(s) stream, never stored offline nor liked. Equality uses only the id.
 * JSON: id, title, cover, bigCover, url (the stream), genres (display text).
 */
public class Station implements com.garvotix.music.core.player.IPlayable, Parcelable {
    public int id;
    public String title = "";
    public String cover;
    public String bigCover;
    public String url;
    public String genres;

    public Station() {
    }

    public static Station fromJson(JSONObject o) throws JSONException {
        Station s = new Station();
        // id and url are required: getInt and getString throw JSONException when they are missing.
        // title falls back to an empty string.
        s.id = o.getInt("id");
        s.title = o.optString("title");
        s.cover = Entities.str(o, "cover");
        s.bigCover = Entities.str(o, "bigCover");
        s.url = o.getString("url");
        s.genres = Entities.str(o, "genres");
        return s;
    }

    /** A stream needs the network: not in offline mode and connected. */
    public boolean canPlayNow() {
        // Both objects are fetched from Koin on every call. The offline check comes first, so
        // connectivity is not queried at all in offline mode.
        return !KoinJavaComponent.get(Prefs.class).isOffline() && KoinJavaComponent.get(NetworkUtils.class).isConnected();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Uri getUri() {
        // The url is parsed again on each call.
        return Uri.parse(url);
    }

    @Override
    public String getCover() {
        return cover;
    }

    @Override
    public boolean isLiked() {
        // Always false, since a station cannot be liked.
        return false;
    }

    @Override
    public int getDuration() {
        // A live stream has no length, so the duration is 0.
        return 0;
    }

    @Override
    public String getNotificationTitle(Context context) {
        return title;
    }

    @Override
    public String getNotificationText(Context context) {
        return genres;
    }

    @Override
    public String getComplexNotificationText(Context context) {
        return title;
    }

    @Override
    public String getGenresAsString() {
        return genres;
    }

    @Override
    public File findLocalFile() {
        // Always null, so the player always takes the stream from url.
        return null;
    }

    @Override
    public String getPlayingUrl() {
        return url;
    }

    @Override
    public int getShareId() {
        return id;
    }

    @Override
    public String getShareLink() {
        // Built from id alone, so every object with that id shares the same link.
        return "https://music.example/radio/" + id + "/";
    }

    @Override
    public String getSharingText() {
        // Null, so a share of a station carries only the link.
        return null;
    }

    protected Station(Parcel in) {
        id = in.readInt();
        title = in.readString();
        cover = in.readString();
        bigCover = in.readString();
        url = in.readString();
        genres = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeString(bigCover);
        dest.writeString(url);
        dest.writeString(genres);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
