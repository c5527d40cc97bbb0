/*
 * Holds one recommendations block that is parsed from JSON, grown page by page and carried between
 * screens in a Parcel. fromJson requires only id. mergeUnique folds a further page into this
 * instance, and hashCode lets views notice that the content changed. The Parcel constructor reads
 * in exactly the order writeToParcel writes: scalars, the four typed lists, then the three id maps
 * through the Entities helpers.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One block of the recommendations screen, told apart by slug ("now-listening", "popular-albums",
 * "maybe-like-it", ...). pages is the number of pages the server has for it (0: unknown).
 * JSON: id, slug, title, pages, categoryId, tracks, albums, peoples, selections (objects),
 * tracksForAlbums, tracksForPeople, genresForPeoples ({"<album or people id>": [ids]}).
 */
public class ShowCase implements Parcelable {
    public int id;
    public String slug;
    public String title = "";
    public int pages;
    public int categoryId;
    public ArrayList<Track> tracks = new ArrayList<>();
    public ArrayList<Album> albums = new ArrayList<>();
    public ArrayList<People> peoples = new ArrayList<>();
    public ArrayList<Selection> selections = new ArrayList<>();
    public Map<Integer, List<Integer>> tracksForAlbums = new HashMap<>();
    public Map<Integer, List<Integer>> tracksForPeople = new HashMap<>();
    public Map<Integer, List<Integer>> genresForPeoples = new HashMap<>();

    public ShowCase() {
    }

    public static ShowCase fromJson(JSONObject o) throws JSONException {
        ShowCase s = new ShowCase();
        // A missing or non-numeric id throws JSONException and fails the block.
        s.id = o.getInt("id");
        s.slug = Entities.str(o, "slug");
        s.title = o.optString("title");
        // optInt gives 0 for a missing pages or categoryId, so absent values read the same as
        // zero.
        s.pages = o.optInt("pages");
        s.categoryId = o.optInt("categoryId");
        s.tracks = Entities.list(o.optJSONArray("tracks"), Track::fromJson);
        s.albums = Entities.list(o.optJSONArray("albums"), Album::fromJson);
        s.peoples = Entities.list(o.optJSONArray("peoples"), People::fromJson);
        s.selections = Entities.list(o.optJSONArray("selections"), Selection::fromJson);
        s.tracksForAlbums = Entities.idLists(o.optJSONObject("tracksForAlbums"));
        s.tracksForPeople = Entities.idLists(o.optJSONObject("tracksForPeople"));
        s.genresForPeoples = Entities.idLists(o.optJSONObject("genresForPeoples"));
        return s;
    }

    /**
     * Only the four item lists count; a block whose only content is entries in the id maps is
     * still empty.
     */
    public boolean isEmpty() {
        return tracks.isEmpty() && albums.isEmpty() && peoples.isEmpty() && selections.isEmpty();
    }

    /** Appends the items of a further page that this one lacks, and its id maps. */
    public void mergeUnique(ShowCase other) {
        // contains uses each item type's equals, so that decides what counts as a duplicate. New
        // items are appended in the other page's order after the existing ones: tracks [A, B]
        // merged with [B, C] give [A, B, C]. Each check scans the whole list, so the cost grows
        // with both sizes. id, slug, title, pages and categoryId keep this instance's values.
        for (Track t : other.tracks) if (!tracks.contains(t)) tracks.add(t);
        for (Album a : other.albums) if (!albums.contains(a)) albums.add(a);
        for (People p : other.peoples) if (!peoples.contains(p)) peoples.add(p);
        for (Selection s : other.selections) if (!selections.contains(s)) selections.add(s);
        // For a key present in both maps, the other page's id list replaces this one instead of
        // being joined with it.
        tracksForAlbums.putAll(other.tracksForAlbums);
        tracksForPeople.putAll(other.tracksForPeople);
        genresForPeoples.putAll(other.genresForPeoples);
    }

    /** Changes whenever the content changes (holders redraw on a new hash). */
    @Override
    public int hashCode() {
        // The hash covers the scalar fields and the four lists, and an ArrayList hashes its
        // elements in order. The three id maps are left out, so a merge that adds only map entries
        // leaves the hash unchanged.
        return Arrays.hashCode(new Object[]{id, slug, title, pages, categoryId, tracks, albums, peoples, selections});
    }

    /**
     * Reads in the same order writeToParcel writes; any field added must go in the same position
     * on both sides.
     */
    protected ShowCase(Parcel in) {
        id = in.readInt();
        slug = in.readString();
        title = in.readString();
        pages = in.readInt();
        categoryId = in.readInt();
        tracks = in.createTypedArrayList(Track.CREATOR);
        albums = in.createTypedArrayList(Album.CREATOR);
        peoples = in.createTypedArrayList(People.CREATOR);
        selections = in.createTypedArrayList(Selection.CREATOR);
        tracksForAlbums = Entities.readIdLists(in);
        tracksForPeople = Entities.readIdLists(in);
        genresForPeoples = Entities.readIdLists(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(slug);
        dest.writeString(title);
        dest.writeInt(pages);
        dest.writeInt(categoryId);
        dest.writeTypedList(tracks);
        dest.writeTypedList(albums);
        dest.writeTypedList(peoples);
        dest.writeTypedList(selections);
        Entities.writeIdLists(dest, tracksForAlbums);
        Entities.writeIdLists(dest, tracksForPeople);
        Entities.writeIdLists(dest, genresForPeoples);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShowCase> CREATOR = new Creator<ShowCase>() {
        @Override
        public ShowCase createFromParcel(Parcel in) {
            return new ShowCase(in);
        }

        @Override
        public ShowCase[] newArray(int size) {
            return new ShowCase[size];
        }
    };
}
