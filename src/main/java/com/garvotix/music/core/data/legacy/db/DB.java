/*
 * Keeps the catalogue, likes, downloads and id orders in one SQLite database, with each entity
 * stored as a parcel blob under its kind number and id. The public methods are thin wrappers over
 * a few private helpers. put packs an entity, first storing the peoples of any tracks it carries,
 * and replaces its row; get, getByIds and getAll run a query and unpack each blob. The tracks of
 * an album, playlist or selection are stored in two places: the tracks in item and their order as
 * an id list in ord, joined again on read. Like and download changes also notify screens by local
 * broadcast and start the matching sync service. One instance serves the process, and open must
 * run before instance returns anything but null.
 */
package com.garvotix.music.core.data.legacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService;
import com.garvotix.music.core.data.legacy.SyncService;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Category;
import com.garvotix.music.core.data.legacy.entity.Like;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections;
import com.garvotix.music.core.data.legacy.entity.ShowCase;
import com.garvotix.music.core.data.legacy.entity.Station;
import com.garvotix.music.core.data.legacy.entity.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's local store on the platform SQLite. Each entity is kept as Parcel bytes in table
 * "item", keyed by kind and id; liked and downloaded entities are kept the same way in "liked" and
 * "download". Table "ord" holds ordered id lists: the catalogue orders, the player queue and the
 * tracks of an album, playlist or selection. "pending" holds the likes not yet sent to the server.
 * Kinds 1-4 equal the download type codes (1 track, 2 album, 3 playlist, 4 selection).
 * "listen" is StatStorage's. Opened by StatStorage.init, which App calls at its start.
 */
public class DB {
    /**
     * These numbers fill the kind column in every table, and each must equal its index in KINDS,
     * because kindOf returns that index; for example a Station matches KINDS[6], so it is stored
     * with kind 6.
     */
    private static final int TRACK = 1, ALBUM = 2, PLAYLIST = 3, SELECTION = 4, PEOPLE = 5, STATION = 6,
            CATEGORY = 7, SHOWCASE = 8, SHOPWINDOW = 9;
    /**
     * Index 0 is a placeholder so that real kinds start at 1, and kindOf starts its scan at 1, so
     * Void never matches; an object of a subclass gets the kind of the first listed class it
     * extends.
     */
    private static final Class<?>[] KINDS = {Void.class, Track.class, Album.class, Playlist.class, Selection.class,
            People.class, Station.class, Category.class, ShowCase.class, ShopWindowSelections.class};

    /**
     * volatile so that instance() called on another thread sees the DB built inside the
     * synchronized open.
     */
    private static volatile DB instance;

    /**
     * The single writable connection from the helper; it is package-private, so other code in this
     * package can run its own statements on it.
     */
    final SQLiteDatabase db;
    /**
     * Always the application context (see open), used for local broadcasts and for starting the
     * sync services.
     */
    private final Context context;

    private DB(Context context) {
        this.context = context;
        // getWritableDatabase runs onCreate on the first open of a new file, so the constructor
        // does disk work; with version 1 and an empty onUpgrade, the schema is only ever created
        // here.
        db = new SQLiteOpenHelper(context, "music.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // item and liked share one layout, and the (kind, id) primary key is what lets put
                // replace an existing row through CONFLICT_REPLACE.
                for (String t : new String[]{"item", "liked"})
                    d.execSQL("CREATE TABLE " + t + " (kind INTEGER, id INTEGER, data BLOB, PRIMARY KEY (kind, id))");
                // put never sets flag, and a replace deletes the old row and inserts a new one, so
                // storing an item for download again resets its flag to 0.
                d.execSQL("CREATE TABLE download (kind INTEGER, id INTEGER, data BLOB, flag INTEGER DEFAULT 0, PRIMARY KEY (kind, id))");
                // ord has no primary key; rows are told apart by key and pos, and time is used
                // only by the showcase order.
                d.execSQL("CREATE TABLE ord (key TEXT, pos INTEGER, id INTEGER, time INTEGER)");
                // The autoincrement _id gives the order in which changes were queued, which
                // getLikesPending sorts by, and it is the handle that deleteLikesPending removes
                // by.
                d.execSQL("CREATE TABLE pending (_id INTEGER PRIMARY KEY AUTOINCREMENT, action INTEGER, item_id INTEGER, is_add INTEGER)");
                // This class creates listen but never reads or writes it.
                d.execSQL("CREATE TABLE listen (track_id INTEGER, type INTEGER, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * synchronized so that two first callers cannot both build a DB; once the instance exists,
     * later calls ignore their context argument.
     */
    static synchronized DB open(Context context) {
        if (instance == null) instance = new DB(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns null until open has run once.
     */
    public static DB instance() {
        return instance;
    }

    // --- storage helpers ---

    private static String[] args(Object... values) {
        // The query and delete calls bind only strings, so every value goes through
        // String.valueOf; SQLite applies the INTEGER affinity of the compared column, so "5" still
        // matches the stored 5.
        String[] res = new String[values.length];
        for (int i = 0; i < values.length; i++) res[i] = String.valueOf(values[i]);
        return res;
    }

    /**
     * Returns the index of the first class in KINDS that accepts o; for null or any unlisted type
     * it throws IllegalArgumentException with the value's text.
     */
    private static int kindOf(Object o) {
        for (int k = 1; k < KINDS.length; k++) if (KINDS[k].isInstance(o)) return k;
        throw new IllegalArgumentException(String.valueOf(o));
    }

    private static int idOf(Object o) {
        // A plain Integer is its own id, which lets putOrder take either id lists or entity lists.
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Track) return ((Track) o).getId();
        if (o instanceof Album) return ((Album) o).id;
        if (o instanceof Playlist) return ((Playlist) o).id;
        if (o instanceof Selection) return ((Selection) o).id;
        if (o instanceof People) return ((People) o).id;
        if (o instanceof Station) return ((Station) o).id;
        if (o instanceof Category) return ((Category) o).id;
        if (o instanceof ShowCase) return ((ShowCase) o).id;
        // Any other type ends at this cast, so an unlisted type throws here instead of getting an
        // id.
        return ((ShopWindowSelections) o).id;
    }

    private static byte[] pack(Object o) {
        Parcel p = Parcel.obtain();
        // writeValue records the value's type along with its data, so unpack can rebuild the right
        // class without being told which one.
        p.writeValue(o);
        byte[] b = p.marshall();
        p.recycle();
        return b;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unpack(byte[] b) {
        Parcel p = Parcel.obtain();
        // unmarshall leaves the read position at the end of the data, so it must be rewound to 0
        // before readValue.
        p.unmarshall(b, 0, b.length);
        p.setDataPosition(0);
        // The app's class loader is needed to resolve its Parcelable classes; the cast is
        // unchecked, so a wrong T only fails where the caller uses the result.
        T o = (T) p.readValue(DB.class.getClassLoader());
        p.recycle();
        return o;
    }

    /**
     * A Track's parcel leaves out its peoples and reloads them by peopleIds from this store, so the
     * peoples of every stored track are stored too.
     */
    private void keepPeoples(Collection<Track> tracks) {
        if (tracks == null) return;
        for (Track t : tracks) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (People p : t.getPeoples()) {
                // Peoples always go to item, even when the track itself is written to liked or
                // download, because a Track's peoples are reloaded from item.
                put("item", p);
                ids.add(p.id);
            }
            // This mutates the caller's Track before it is packed, so the stored parcel carries
            // the ids; the format is ArrayList.toString, for example ids 3 and 7 give "[3, 7]". An
            // existing peopleIds is never overwritten.
            if (t.peopleIds == null && !ids.isEmpty()) t.peopleIds = ids.toString();
        }
    }

    private void put(String table, Object o) {
        // Peoples are stored before pack runs, so the peopleIds set in keepPeoples is already in
        // the bytes written below.
        if (o instanceof Track) keepPeoples(Collections.singletonList((Track) o));
        if (o instanceof AlbumFull) keepPeoples(((AlbumFull) o).tracks);
        if (o instanceof Selection) keepPeoples(((Selection) o).tracks);
        if (o instanceof ShowCase) keepPeoples(((ShowCase) o).tracks);
        ContentValues v = new ContentValues();
        v.put("kind", kindOf(o));
        v.put("id", idOf(o));
        v.put("data", pack(o));
        // Replacing on the (kind, id) key keeps at most one row per entity per table, and a newer
        // copy overwrites the older one.
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putAll(Collection<?> items) {
        // One transaction makes a long list a single commit; if any put throws, endTransaction
        // runs without success and none of the rows are kept.
        db.beginTransaction();
        try {
            for (Object o : items) put("item", o);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The first column of sql must be the blob; rows are unpacked in the order the query returns
     * them, and the cursor is closed even if unpack throws.
     */
    private <T> ArrayList<T> read(String sql, Object... values) {
        ArrayList<T> res = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args(values))) {
            while (c.moveToNext()) res.add(DB.<T>unpack(c.getBlob(0)));
        }
        return res;
    }

    private <T> T get(int kind, int id) {
        return get("item", kind, id);
    }

    private <T> T get(String table, int kind, int id) {
        // The table name is concatenated because placeholders cannot name tables; it only ever
        // comes from literal names in this class.
        ArrayList<T> l = read("SELECT data FROM " + table + " WHERE kind = ? AND id = ?", kind, id);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Keeps the order of ids and skips ids with no row, so the result can be shorter than ids;
     * this costs one query per id.
     */
    private <T> ArrayList<T> getByIds(int kind, List<Integer> ids) {
        ArrayList<T> res = new ArrayList<>();
        for (int id : ids) {
            T t = get(kind, id);
            if (t != null) res.add(t);
        }
        return res;
    }

    private <T> ArrayList<T> getAll(String table, int kind) {
        // ORDER BY rowid follows the order rows were inserted, and because put's replace inserts a
        // fresh row, an entity stored again can change its place.
        return read("SELECT data FROM " + table + " WHERE kind = ? ORDER BY rowid", kind);
    }

    private boolean has(String table, int kind, int id) {
        // Counts matching rows without unpacking any blob.
        return DatabaseUtils.queryNumEntries(db, table, "kind = ? AND id = ?", args(kind, id)) > 0;
    }

    private void delete(String table, int kind, int id) {
        db.delete(table, "kind = ? AND id = ?", args(kind, id));
    }

    private void send(String action, int id) {
        // Only receivers registered in this app get the intent, and the entity id travels in the
        // "id" extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("id", id));
    }

    public void transactionStart() {
        // Must be followed by transactionCommit on the same thread; putAll and putOrder called in
        // between open nested transactions that join this one and commit with it.
        db.beginTransaction();
    }

    public void transactionCommit() {
        // Marks the transaction successful and ends it in one step, so the two calls cannot be
        // split.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Wipes everything but the stored listens (sign-in and sign-out).
     */
    public void clear() {
        // Also drops pending, so like changes that were queued but not yet sent are lost.
        for (String t : new String[]{"item", "liked", "download", "ord", "pending"}) db.delete(t, null, null);
    }

    // --- orders: ordered id lists under a key ---

    /**
     * @param items ids, or entities whose ids are stored
     */
    public void putOrder(String key, List<?> items) {
        // The old list is deleted and the new one written in one transaction, so a failure partway
        // through leaves the previous order intact.
        db.beginTransaction();
        try {
            db.delete("ord", "key = ?", args(key));
            // pos is the list index from 0 to n-1, and time 0 marks entries that updateOrder has
            // not yet stamped.
            for (int i = 0; i < items.size(); i++) addOrder(key, i, idOf(items.get(i)), 0);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addOrder(String key, int pos, int id, long time) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("pos", pos);
        v.put("id", id);
        v.put("time", time);
        db.insert("ord", null, v);
    }

    public List<Integer> getOrder(String key) {
        List<Integer> res = new ArrayList<>();
        // Ids come back sorted by pos, and an unknown key gives an empty list.
        try (Cursor c = db.rawQuery("SELECT id FROM ord WHERE key = ? ORDER BY pos", args(key))) {
            while (c.moveToNext()) res.add(c.getInt(0));
        }
        return res;
    }

    public int countOrder(String key) {
        return (int) DatabaseUtils.queryNumEntries(db, "ord", "key = ?", args(key));
    }

    /**
     * Marks the showcase as fetched now (see getShowCasesModificationTimestamp), appending it to
     * the order when it is not there.
     */
    public void updateOrder(String key, ShowCase sc) {
        ContentValues v = new ContentValues();
        v.put("time", System.currentTimeMillis());
        // update returns the number of rows it changed, so 0 means the id is not in this order
        // yet; it is then appended at pos countOrder, for example pos 3 after three entries at 0,
        // 1 and 2.
        if (db.update("ord", v, "key = ? AND id = ?", args(key, sc.id)) == 0)
            addOrder(key, countOrder(key), sc.id, System.currentTimeMillis());
    }

    /**
     * Showcase id to the time updateOrder last stored it in full; 0 after putOrder.
     */
    public Map<Integer, Long> getShowCasesModificationTimestamp() {
        Map<Integer, Long> res = new HashMap<>();
        // The key is fixed to "sc_order", so only updateOrder calls made with that key show up
        // here; if an id appears twice, the row read last wins in the map.
        try (Cursor c = db.rawQuery("SELECT id, time FROM ord WHERE key = ?", args("sc_order"))) {
            while (c.moveToNext()) res.put(c.getInt(0), c.getLong(1));
        }
        return res;
    }

    private static String tracksKey(int kind, int id) {
        // For example, album 42 gives "tracks_2_42".
        return "tracks_" + kind + "_" + id;
    }

    private void setTracks(int kind, int id, List<Track> tracks) {
        // The tracks go into item first and their ids into the order second, because getTracks
        // reads the ids and then looks each one up in item.
        putAll(tracks);
        putOrder(tracksKey(kind, id), tracks);
    }

    private List<Track> getTracks(int kind, int id) {
        // Ids whose track is missing from item are dropped, so the list can be shorter than the
        // stored order.
        return getTracksByIds(getOrder(tracksKey(kind, id)));
    }

    // --- catalogue ---

    public void addOrUpdateShopwindows(List<ShopWindowSelections> items) {
        putAll(items);
    }

    public List<ShopWindowSelections> getShopwindowsByIDs(List<Integer> ids) {
        return getByIds(SHOPWINDOW, ids);
    }

    public void addOrUpdateCategories(List<Category> items) {
        putAll(items);
    }

    public ArrayList<Category> getCategoriesByIds(List<Integer> ids) {
        return getByIds(CATEGORY, ids);
    }

    public void addOrUpdateShowCases(List<ShowCase> items) {
        putAll(items);
    }

    public void addOrUpdateShowCase(ShowCase sc) {
        put("item", sc);
    }

    public ArrayList<ShowCase> getShowCasesByIds(List<Integer> ids) {
        return getByIds(SHOWCASE, ids);
    }

    public void addOrUpdateStations(List<Station> items) {
        putAll(items);
    }

    public ArrayList<Station> getStationsByIds(List<Integer> ids) {
        return getByIds(STATION, ids);
    }

    public void clearStationsTable() {
        // Deletes only the station entities; any order that still names them yields fewer stations
        // through getStationsByIds, which skips missing ids.
        db.delete("item", "kind = ?", args(STATION));
    }

    public List<People> getPeoplesByIds(List<Integer> ids) {
        return getByIds(PEOPLE, ids);
    }

    // --- tracks, albums, playlists, selections ---

    public void addOrUpdateTrack(Track track) {
        put("item", track);
    }

    public void addOrUpdateTracks(Collection<Track> tracks) {
        putAll(tracks);
    }

    public Track getTrackById(int id) {
        return get(TRACK, id);
    }

    public List<Track> getTracksByIds(List<Integer> ids) {
        return getByIds(TRACK, ids);
    }

    public void addOrUpdateAlbum(AlbumFull album) {
        // The album is stored with its tracks inside the blob, and put stores the peoples of those
        // tracks; the separate order written by setTracksToAlbum is what getTracksFromAlbum reads.
        put("item", album);
    }

    public AlbumFull getAlbumFull(int id) {
        return get(ALBUM, id);
    }

    public List<Track> getTracksFromAlbum(int id) {
        return getTracks(ALBUM, id);
    }

    public void setTracksToAlbum(int id, List<Track> tracks) {
        setTracks(ALBUM, id, tracks);
    }

    public void addOrUpdatePlaylist(Playlist playlist) {
        put("item", playlist);
    }

    public void addOrUpdatePlaylists(List<Playlist> playlists) {
        putAll(playlists);
    }

    /**
     * Drops the stored playlists (and their track lists) that are not in the given list.
     */
    public void removeNotActualPlaylists(List<Playlist> actual) {
        Set<Integer> ids = new HashSet<>();
        for (Playlist p : actual) ids.add(p.id);
        // An empty actual list drops every stored playlist.
        for (Playlist p : getPlaylists()) {
            if (ids.contains(p.id)) continue;
            delete("item", PLAYLIST, p.id);
            // Only the playlist row and its track order are removed; its tracks stay in item, and
            // liked and download rows are left as they are.
            db.delete("ord", "key = ?", args(tracksKey(PLAYLIST, p.id)));
        }
    }

    public List<Playlist> getPlaylists() {
        return getAll("item", PLAYLIST);
    }

    public Playlist getPlaylistsById(int id) {
        return get(PLAYLIST, id);
    }

    public List<Track> getTracksFromPlaylist(int id) {
        return getTracks(PLAYLIST, id);
    }

    public void setTracksToPlaylist(int id, List<Track> tracks) {
        setTracks(PLAYLIST, id, tracks);
    }

    public void addOrUpdateSelection(Selection selection) {
        put("item", selection);
    }

    /**
     * The selection (also one only marked for download) with the tracks last set by
     * setTracksToSelection, if any.
     */
    public Selection getSelectionById(int id) {
        Selection s = get(SELECTION, id);
        // Tries download when item has no copy, so a selection kept only for download is still
        // found.
        if (s == null) s = get("download", SELECTION, id);
        List<Track> tracks = getTracks(SELECTION, id);
        // Tracks from the order replace those in the parcel only when the order is non-empty;
        // otherwise the selection keeps the tracks it was stored with.
        if (s != null && !tracks.isEmpty()) s.tracks = new ArrayList<>(tracks);
        return s;
    }

    public void setTracksToSelection(int id, List<Track> tracks) {
        setTracks(SELECTION, id, tracks);
    }

    // --- likes ---

    /**
     * Stores (item != null) or drops a like, queues it for LikesAndPlaylistsSyncService
     * (action 1 track, 2 album, 3 collection, 4 people) and tells the screens.
     */
    private void like(int kind, int id, Object item, int action, String name) {
        // A null item means an unlike: the liked row is deleted instead of written.
        if (item != null) put("liked", item);
        else delete("liked", kind, id);
        ContentValues v = new ContentValues();
        v.put("action", action);
        v.put("item_id", id);
        v.put("is_add", item != null ? 1 : 0);
        // Every call appends a new row, so liking and then unliking the same item queues two
        // changes, which getLikesPending returns in that order.
        db.insert("pending", null, v);
        // For example, likeAlbum sends "ACTION_LIKE_ALBUM" and unlikeAlbum sends
        // "ACTION_UNLIKE_ALBUM", each with the album id.
        send((item != null ? "ACTION_LIKE_" : "ACTION_UNLIKE_") + name, id);
        // The sync is started on every change, even when changes are already queued.
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void likeTrack(Track track) {
        like(TRACK, track.getId(), track, 1, "TRACK");
    }

    public void unlikeTrack(int id) {
        like(TRACK, id, null, 1, "TRACK");
    }

    public void likeAlbum(Album album) {
        like(ALBUM, album.id, album, 2, "ALBUM");
    }

    public void unlikeAlbum(int id) {
        like(ALBUM, id, null, 2, "ALBUM");
    }

    public void likeSelection(Selection selection) {
        like(SELECTION, selection.id, selection, 3, "SELECTION");
    }

    public void unlikeSelection(int id) {
        like(SELECTION, id, null, 3, "SELECTION");
    }

    public void likePeople(People people) {
        like(PEOPLE, people.id, people, 4, "PEOPLE");
    }

    public void unlikePeople(int id) {
        like(PEOPLE, id, null, 4, "PEOPLE");
    }

    public boolean isTrackLiked(int id) {
        return has("liked", TRACK, id);
    }

    public boolean isAlbumLiked(int id) {
        return has("liked", ALBUM, id);
    }

    public boolean isSelectionLiked(int id) {
        return has("liked", SELECTION, id);
    }

    public boolean isPeopleLiked(int id) {
        return has("liked", PEOPLE, id);
    }

    public List<Track> getLikedTracks() {
        return getAll("liked", TRACK);
    }

    public List<Album> getLikedAlbums() {
        return getAll("liked", ALBUM);
    }

    public List<Selection> getLikedSelections() {
        return getAll("liked", SELECTION);
    }

    public List<People> getLikedPeoples() {
        return getAll("liked", PEOPLE);
    }

    /**
     * Pending like changes of one action, oldest first.
     */
    public List<Like.Pending> getLikesPending(int action) {
        List<Like.Pending> res = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, item_id, is_add FROM pending WHERE action = ? ORDER BY _id", args(action))) {
            while (c.moveToNext()) res.add(new Like.Pending(c.getInt(0), c.getInt(1), c.getInt(2) == 1));
        }
        return res;
    }

    public void deleteLikesPending(Set<Integer> ids) {
        // One delete per id; ids that are no longer in the table are skipped without error.
        for (int id : ids) db.delete("pending", "_id = ?", args(id));
    }

    /**
     * Replaces the stored likes of one kind with the server's.
     */
    private void setLiked(int kind, Collection<?> items) {
        // All local likes of the kind are deleted first, so a null or empty collection leaves none
        // of that kind.
        db.delete("liked", "kind = ?", args(kind));
        if (items != null) for (Object o : items) put("liked", o);
    }

    public void cloudLikes_setLikedTracks(Collection<Track> tracks) {
        setLiked(TRACK, tracks);
    }

    public void cloudLikes_setLikedAlbums(Collection<? extends Album> albums) {
        setLiked(ALBUM, albums);
    }

    public void cloudLikes_setLikedSelections(Collection<Selection> selections) {
        setLiked(SELECTION, selections);
    }

    public void cloudLikes_setLikedPeoples(Collection<People> peoples) {
        setLiked(PEOPLE, peoples);
    }

    // --- downloads (type 1 track, 2 album, 3 playlist, 4 selection), fetched by SyncService ---

    private void download(Object item) {
        // The whole entity is copied into download, independent of its row in item, and
        // SyncService is started on every call.
        put("download", item);
        SyncService.startSync(context);
    }

    public void downloadTrack(Track track) {
        download(track);
        // Only a track download is broadcast; album and selection downloads send nothing.
        send("ACTION_DOWNLOAD_TRACK", track.getId());
    }

    public void downloadAlbum(Album album) {
        download(album);
    }

    public void downloadSelection(Selection selection) {
        download(selection);
    }

    public boolean hasDownload(int type, int id) {
        // type is the kind number, which matches the download type codes 1 to 4.
        return has("download", type, id);
    }

    public void removeDownload(int type, int id) {
        delete("download", type, id);
        // Only a track removal is broadcast, and only the download row is deleted; item and ord
        // rows remain.
        if (type == TRACK) send("ACTION_REMOVE_TRACK", id);
    }

    /**
     * @param flag 1 once SyncService has fetched everything of the item
     */
    public void setDownloadFlag(int type, int id, int flag) {
        ContentValues v = new ContentValues();
        v.put("flag", flag);
        // If the item is not in download, no row matches and nothing changes.
        db.update("download", v, "kind = ? AND id = ?", args(type, id));
    }

    public List<Track> getDownloadsTracks() {
        // Returns every downloaded track whatever its flag, so the list includes items SyncService
        // has not finished.
        return getAll("download", TRACK);
    }

    public List<Album> getDownloadsAlbums() {
        return getAll("download", ALBUM);
    }

    public List<Playlist> getDownloadsPlaylists() {
        return getAll("download", PLAYLIST);
    }

    public List<Selection> getDownloadsSelections() {
        return getAll("download", SELECTION);
    }
}
