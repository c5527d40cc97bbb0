/*
 * Static helpers for the legacy data layer: a plural-word picker for counts, the track-id parser
 * for downloaded file names, and two collectors that gather every cover name used by liked or
 * downloaded content from DB. The collectors share private helpers and a HashSet, so a cover used
 * by several items appears once.
 */
package com.garvotix.music.core.data.legacy;

import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.Track;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Must match the whole file name: "track_12.mp3" gives 12, while "track_12.mp3.part" and
     * "track_.mp3" give no match.
     */
    private static final Pattern TRACK_FILE = Pattern.compile("track_(\\d+)\\.mp3");

    /**
     * The word form for a count: form1 "one", form2 "few", form0 "many". Russian picks by the last
     * digits (1, 21 -> form1; 2-4, 22-24 -> form2; 0, 5-20, 25 -> form0); other languages use form1
     * for 1 and form0 otherwise. withNumber puts the count in front: "3 tracks".
     */
    public static String skl(int count, String lang, String form1, String form2, String form0, boolean withNumber) {
        String word;
        // Russian worked cases: 111 gives n10 1 and n100 11, so form0; 112 gives n10 2 and n100
        // 12, so form0; 122 gives form2. Java's % keeps the sign, so a negative count never gets
        // form1 or form2 in Russian.
        int n10 = count % 10, n100 = count % 100;
        if ("ru".equals(lang))
            word = n10 == 1 && n100 != 11 ? form1 : n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14) ? form2 : form0;
        else
            word = count == 1 ? form1 : form0;
        return withNumber ? count + " " + word : word;
    }

    /** The track id of a downloaded track file (LocalStorageUtils names it track_ID.mp3), or -1. */
    public static int getIdByFile(File file) {
        Matcher m = TRACK_FILE.matcher(file.getName());
        // A digit run past the int range makes parseInt throw NumberFormatException instead of
        // returning -1.
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Covers of everything liked: tracks, albums with their tracks, selections with theirs, artists. */
    public static Collection<String> getLikedCovers() {
        DB db = DB.instance();
        Set<String> covers = new HashSet<>();
        addTracks(covers, db.getLikedTracks());
        for (Album a : db.getLikedAlbums()) addAlbum(covers, db, a);
        for (Selection s : db.getLikedSelections()) addSelection(covers, db, s);
        // An artist adds only its own cover, none of its tracks.
        for (People p : db.getLikedPeoples()) if (p.cover != null) covers.add(p.cover);
        return covers;
    }

    /** Covers of everything downloaded: tracks, albums, playlists' tracks and selections. */
    public static Collection<String> getDownloadedCovers() {
        DB db = DB.instance();
        Set<String> covers = new HashSet<>();
        addTracks(covers, db.getDownloadsTracks());
        for (Album a : db.getDownloadsAlbums()) addAlbum(covers, db, a);
        // A downloaded playlist adds only its tracks' covers as stored in DB, no cover of its own.
        for (Playlist p : db.getDownloadsPlaylists()) addTracks(covers, db.getTracksFromPlaylist(p.id));
        for (Selection s : db.getDownloadsSelections()) addSelection(covers, db, s);
        return covers;
    }

    private static void addTracks(Set<String> covers, Collection<Track> tracks) {
        if (tracks != null) for (Track t : tracks) covers.addAll(t.getAllNeededCovers());
    }

    private static void addAlbum(Set<String> covers, DB db, Album a) {
        if (a.cover != null) covers.add(a.cover);
        if (a.extraCover != null) covers.add(a.extraCover);
        // A stored full album adds its further covers; without one, only the two on the album
        // entry count.
        AlbumFull full = db.getAlbumFull(a.id);
        if (full != null) covers.addAll(full.getCovers());
    }

    private static void addSelection(Set<String> covers, DB db, Selection s) {
        Selection stored = db.getSelectionById(s.id);
        // The copy stored in DB is preferred; the listed entry is used when DB has none.
        if (stored != null) s = stored;
        for (String c : new String[]{s.cover, s.extraCover, s.extraLargeCover}) if (c != null) covers.add(c);
        addTracks(covers, s.tracks);
    }
}
