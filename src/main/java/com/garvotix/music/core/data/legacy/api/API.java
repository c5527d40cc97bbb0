/*
 * Every server call goes through request, which checks connectivity, builds the query with the
 * common parameters and runs a blocking OkHttp call; call then unwraps the JSON envelope. Public
 * methods use one of three failure styles: throwing (through object, array and parse), returning
 * an ApiResult (through result), or turning errors into null or false (their own try blocks and
 * ok). Replies with no factory of their own are mapped by user, subStatus and bonusStatus at the
 * end. Everything is static and blocks the calling thread, so callers must stay off Android's main
 * thread.
 */
package com.garvotix.music.core.data.legacy.api;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.ApiResult;
import com.garvotix.music.core.data.ApiResultCode;
import com.garvotix.music.core.data.BonusState;
import com.garvotix.music.core.data.BonusStatus;
import com.garvotix.music.core.data.HashCheckResult;
import com.garvotix.music.core.data.legacy.Auth;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.data.legacy.db.StatStorage;
import com.garvotix.music.core.data.legacy.entity.*;
import com.garvotix.music.core.util.Locale;
import com.garvotix.music.core.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's client of its music server: GET BASE/?method=NAME&format=json&token=..&app=..&device=..
 * &language=..&version=..&PARAMS, answered by {"code":0,"result":...} or {"code":NEGATIVE,"message":..}.
 * BASE is BuildConfig.API_PROTOCOL + "://" + BuildConfig.API_URL unless the system property
 * music.api.base (or else the environment variable MUSIC_API_BASE) names another one.
 * A negative code is thrown as ApiErrorException(code) or returned in ApiResult; no connection is
 * NetworkUnavaliableException (ApiResult: NO_INTERNET).
 */
public class API {

    /**
     * Shared by all calls: 15 s to connect, 30 s per read, and no overall call limit unless
     * request builds a variant.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public static String getBaseUrl() {
        String base = System.getProperty("music.api.base");
        if (base == null || base.isEmpty()) base = System.getenv("MUSIC_API_BASE");
        if (base == null || base.isEmpty()) base = BuildConfig.API_PROTOCOL + "://" + BuildConfig.API_URL;
        // Only one trailing slash is removed, so request and the image URLs, which append "/" or
        // "/image", get a single separator.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // ---- transport ----

    /** The reply body of one method call; params are name, value pairs (a null value is left out). */
    private static String request(int timeoutSec, String method, String format, Object... params)
            throws NetworkUnavaliableException, ApiErrorException {
        // Connectivity is checked first, so an offline device fails fast with
        // NetworkUnavaliableException and no request is built.
        if (!KoinJavaComponent.get(NetworkUtils.class).isConnected()) throw new NetworkUnavaliableException();
        HttpUrl.Builder b = HttpUrl.get(getBaseUrl() + "/").newBuilder()
                .addQueryParameter("method", method).addQueryParameter("format", format);
        // The token is added only while Auth reports a signed-in user; otherwise the call goes out
        // without one.
        if (Auth.isAuth()) b.addQueryParameter("token", Auth.getToken());
        b.addQueryParameter("app", BuildConfig.APPLICATION_ID).addQueryParameter("device", "android")
                .addQueryParameter("language", Locale.INSTANCE.getCurrentCode())
                .addQueryParameter("version", BuildConfig.VERSION_NAME);
        // params alternate name and value: ("id", 5, "page", 2) adds id=5&page=2. An odd count
        // makes params[i + 1] throw ArrayIndexOutOfBoundsException, and a null value skips its
        // pair.
        for (int i = 0; i < params.length; i += 2)
            if (params[i + 1] != null) b.addQueryParameter((String) params[i], param(params[i + 1]));
        HttpUrl url = b.build();
        // A positive timeoutSec derives a client that adds an overall call timeout to the shared
        // limits; 0 or less reuses the shared client as is.
        OkHttpClient c = timeoutSec > 0 ? client.newBuilder().callTimeout(timeoutSec, TimeUnit.SECONDS).build() : client;
        long start = System.currentTimeMillis();
        Request.Builder r = new Request.Builder().url(url);
        // header enrichment: the header the test builds' "Add header" choice puts in for the operator's proxy
        String heHeader = "msisdnhash".equals(method) ? KoinJavaComponent.get(Prefs.class).getHeHeaderToAdd() : null;
        // The X-Msisdn header is added only to msisdnhash calls, and only when a non-empty value
        // is stored.
        if (heHeader != null && !heHeader.isEmpty()) r.header("X-Msisdn", heHeader);
        try (Response response = c.newCall(r.build()).execute()) {
            // A 500 is reported to analytics with phone, password and hash removed from the URL
            // and the duration in whole seconds, so 2500 ms reports 2.
            if (response.code() == 500)
                Analytics.System.INSTANCE.responseError(url.newBuilder().removeAllQueryParameters("phone")
                        .removeAllQueryParameters("password").removeAllQueryParameters("hash").build(),
                        (System.currentTimeMillis() - start) / 1000);
            // Any other non-2xx status becomes an ApiErrorException that carries the HTTP status
            // as its code.
            if (!response.isSuccessful()) throw new ApiErrorException(response.code(), "HTTP " + response.code());
            return response.body().string();
        } catch (IOException e) {
            // Timeouts and dropped connections arrive as IOException and are reported as no
            // network, the same as a failed connectivity check.
            throw new NetworkUnavaliableException();
        }
    }

    private static String param(Object v) {
        // Booleans become "1" or "0", collections a comma list ([3, 7] gives "3,7", empty gives
        // ""), anything else String.valueOf.
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) v) sb.append(sb.length() > 0 ? "," : "").append(o);
            return sb.toString();
        }
        return String.valueOf(v);
    }

    /** The "result" of a method call (JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL). */
    private static Object call(int timeoutSec, String method, Object... params)
            throws NetworkUnavaliableException, ApiErrorException {
        try {
            JSONObject reply = new JSONObject(request(timeoutSec, method, "json", params));
            // A reply without "code" counts as -1, so it is an error rather than a success.
            int code = reply.optInt("code", -1);
            if (code != 0) throw new ApiErrorException(code, reply.optString("message"));
            return reply.opt("result");
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an HTML error page, becomes
            // ApiErrorException(-1).
            throw new ApiErrorException(-1, "bad reply: " + e.getMessage());
        }
    }

    private static Object call(String method, Object... params) throws NetworkUnavaliableException, ApiErrorException {
        return call(0, method, params);
    }

    private static JSONObject object(String method, Object... params) throws NetworkUnavaliableException, ApiErrorException {
        Object r = call(method, params);
        // A result that is not an object, including JSONObject.NULL, becomes null; user and
        // subStatus return null for it, and parse turns a NullPointerException in other parsers
        // into ApiErrorException(-1).
        return r instanceof JSONObject ? (JSONObject) r : null;
    }

    private static JSONArray array(String method, Object... params) throws NetworkUnavaliableException, ApiErrorException {
        Object r = call(method, params);
        // A non-array result becomes an empty array, so list-returning methods give empty lists
        // instead of failing.
        return r instanceof JSONArray ? (JSONArray) r : new JSONArray();
    }

    private static String string(Object r) {
        // Maps both Java null and JSON null to null; other results use toString, so a numeric
        // result becomes its digits.
        return r == null || r == JSONObject.NULL ? null : r.toString();
    }

    /**
     * Converts a raw call result for result(), which maps a JSONException it throws to API_ERROR.
     */
    interface Parser<T> {
        T parse(Object result) throws JSONException;
    }

    /** A call whose outcome is an ApiResult: the server's code mapped to ApiResultCode, never thrown. */
    private static <T> ApiResult<T> result(Parser<T> parser, T onFailure, String method, Object... params) {
        try {
            // The parser runs inside the try, so a JSONException it throws becomes API_ERROR with
            // its message.
            return new ApiResult<>(ApiResultCode.SUCCESS, parser.parse(call(method, params)), null);
        } catch (NetworkUnavaliableException e) {
            return new ApiResult<>(ApiResultCode.NO_INTERNET, onFailure, null);
        } catch (ApiErrorException e) {
            // The server's negative code is translated by code(); on every failure path the value
            // is onFailure.
            return new ApiResult<>(code(e.errorcode), onFailure, e.getMessage());
        } catch (JSONException e) {
            return new ApiResult<>(ApiResultCode.API_ERROR, onFailure, e.getMessage());
        }
    }

    private static ApiResultCode code(int errorcode) {
        // Unlisted codes, including -1 for bad replies and HTTP statuses such as 404, all map to
        // API_ERROR.
        switch (errorcode) {
            case -3: return ApiResultCode.USER_NOT_FOUND;
            case -5: return ApiResultCode.NOT_AUTHORIZED;
            case -6: return ApiResultCode.PLAYLIST_NOT_FOUND;
            case -7: return ApiResultCode.PLAYLIST_NAME_NOT_SPECIFIED;
            case -8: return ApiResultCode.PLAYLIST_ALREADY_EXISTS;
            case -9: return ApiResultCode.BONUS_IS_NOT_AVAILABLE;
            case -13: return ApiResultCode.BONUS_ALREADY_ACTIVATED;
            default: return ApiResultCode.API_ERROR;
        }
    }

    interface ObjectParser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    private static <T> ArrayList<T> list(JSONArray a, ObjectParser<T> parser) throws JSONException {
        ArrayList<T> l = new ArrayList<>();
        // A null array gives an empty list; an element that is not an object throws JSONException
        // and fails the whole list.
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(parser.parse(a.getJSONObject(i)));
        return l;
    }

    private static ArrayList<Integer> ints(JSONArray a) throws JSONException {
        ArrayList<Integer> l = new ArrayList<>();
        // getInt also accepts numeric strings; any other element throws JSONException.
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getInt(i));
        return l;
    }

    // ---- sign-in, subscription, bonus ----

    public static SubStatus checkUser(String phone, boolean sendSms, boolean useSmsRetriever)
            throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("checkuser", "phone", phone, "sendSms", sendSms, "useSmsRetriever", useSmsRetriever);
        // The lambda uses o after the request has finished, so parse only wraps mapping errors;
        // network and server errors were already thrown by object.
        return parse(() -> subStatus(o));
    }

    public static User authSms(String phone, String password, String subscription)
            throws NetworkUnavaliableException, ApiErrorException {
        // phone and password are among the parameters request removes from its 500 reports.
        JSONObject o = object("authsms", "phone", phone, "password", password, "subscription", subscription);
        return parse(() -> user(o));
    }

    public static User authMSISDN(String msisdnHash, String subscription) throws NetworkUnavaliableException, ApiErrorException {
        // The hash parameter is also removed from those reports.
        JSONObject o = object("authmsisdn", "hash", msisdnHash, "subscription", subscription);
        return parse(() -> user(o));
    }

    /** The MSISDN hash the operator's network puts on this connection, or null (none, or no answer). */
    public static String getMSISDNHashUnsafe() {
        try {
            // Any failure, including no network or an error code, gives null, so a caller can't
            // tell no hash from a failed call.
            return string(call("msisdnhash"));
        } catch (Exception e) {
            return null;
        }
    }

    public static ApiResult<HashCheckResult> checkMsisdnHash(String hash) {
        return result(r -> {
            JSONObject o = (JSONObject) r;
            // A missing isValid reads as false through optBoolean; user and status are null when
            // absent.
            return new HashCheckResult(user(o.optJSONObject("user")), subStatus(o.optJSONObject("status")), o.optBoolean("isValid"));
        }, null, "checkmsisdnhash", "hash", hash);
    }

    public static SubStatus getSubStatus() throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("substatus");
        return parse(() -> subStatus(o));
    }

    /** @param type "month" or "day"; returns 0 when changed, else the server's error code */
    public static int changeSubscriptionType(String type) throws NetworkUnavaliableException {
        try {
            // Only ApiErrorException becomes a code; a network failure still reaches the caller.
            call("changesubscriptiontype", "type", type);
            return 0;
        } catch (ApiErrorException e) {
            return e.errorcode;
        }
    }

    public static ApiResult<BonusStatus> getBonusStatus() {
        return getBonusStatus(0);
    }

    public static ApiResult<BonusStatus> getBonusStatus(int timeoutSec) {
        try {
            // Written out rather than through result(), with no parser step; a timeoutSec of 0
            // keeps the shared client's limits.
            JSONObject o = (JSONObject) call(timeoutSec, "bonusstatus");
            return new ApiResult<>(ApiResultCode.SUCCESS, bonusStatus(o), null);
        } catch (NetworkUnavaliableException e) {
            return new ApiResult<>(ApiResultCode.NO_INTERNET, null, null);
        } catch (ApiErrorException e) {
            return new ApiResult<>(code(e.errorcode), null, e.getMessage());
        }
    }

    public static ApiResult<BonusStatus> activateBonus() {
        return result(r -> bonusStatus((JSONObject) r), null, "activatebonus");
    }

    public static String getPublicIP() {
        try {
            // As with getMSISDNHashUnsafe, every failure gives null.
            return string(call("publicip"));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- catalogue ----

    public static ArrayList<Category> getCatalog() throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("catalog"), Category::fromJson));
    }

    public static ArrayList<Station> getRadiosList() throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("radioslist"), Station::fromJson));
    }

    public static List<ShopWindowSelections> getSelectionGroup() throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("selectiongroup"), ShopWindowSelections::fromJson));
    }

    public static ShopWindowList getShopWindow() throws NetworkUnavaliableException, ApiErrorException {
        // ShopWindowList parses the whole array itself, which is empty when the result is not an
        // array.
        return parse(() -> ShopWindowList.fromJson(array("shopwindow")));
    }

    /** Throws on failure (callers catch). */
    public static Selection getSelectionDetails(int id) throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("selectiondetails", "id", id);
        return parse(() -> Selection.fromJson(o));
    }

    public static ApiResult<AlbumFull> getAlbumFull(int albumId) {
        // On any failure the value is null, and the code tells why.
        return result(r -> AlbumFull.fromJson((JSONObject) r), null, "albumfull", "id", albumId);
    }

    public static ApiResult<Album> getAlbumFromTrack(int trackId) {
        return result(r -> Album.fromJson((JSONObject) r), null, "albumfromtrack", "id", trackId);
    }

    public static List<Album> getAlbumsCatalog(int page, boolean isNew) throws NetworkUnavaliableException, ApiErrorException {
        // isNew goes out as 1 or 0; page is sent as given.
        return parse(() -> list(array("albumscatalog", "page", page, "isNew", isNew), Album::fromJson));
    }

    public static PersonCard getPersonCard(int peopleId) throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("personcard", "id", peopleId);
        return parse(() -> PersonCard.fromJson(o));
    }

    public static PeopleByGenres getPeopleByGenres(ArrayList<Integer> genreIds) throws NetworkUnavaliableException, ApiErrorException {
        // genreIds goes out comma-joined, in list order.
        JSONObject o = object("peoplebygenres", "genreIds", genreIds);
        return parse(() -> PeopleByGenres.fromJson(o));
    }

    public static String getLyrics(int trackId) throws NetworkUnavaliableException, ApiErrorException {
        // A missing or null lyrics result gives null rather than an exception.
        return string(call("lyrics", "id", trackId));
    }

    /** The ids of these tracks that the server no longer has. */
    public static Set<Integer> checkTracks(Set<Integer> ids) throws NetworkUnavaliableException, ApiErrorException {
        // ids travel comma-joined, so {4, 9} goes out as ids=4,9 in the set's iteration order.
        return parse(() -> new HashSet<>(ints(array("checktracks", "ids", ids))));
    }

    public static String getStaticContent(String format, String lang, String slug) throws NetworkUnavaliableException, ApiErrorException {
        // Bypasses call: format is passed through and the raw body is returned without checking
        // the code envelope.
        return request(0, "staticcontent", format, "language", lang, "slug", slug);
    }

    public static String getTrackURL(int trackId) throws NetworkUnavaliableException, ApiErrorException {
        return getTrackURL(trackId, 0);
    }

    /** @param variant 1 = for download (not counted as a listen) */
    public static String getTrackURL(int trackId, int variant) throws NetworkUnavaliableException, ApiErrorException {
        // variant is always sent, 0 by default through the one-argument overload.
        return string(call("trackurl", "id", trackId, "variant", variant));
    }

    /** A URL of the image service for a cover name at this size (no network). */
    public static String getImageUrl(String name, int w, int h, ResizeType type) {
        // Makes no network check, so it works offline; HttpUrl encodes name, sizes and type.name()
        // as query values such as w=200&h=200.
        return HttpUrl.get(getBaseUrl() + "/image").newBuilder().addQueryParameter("name", name)
                .addQueryParameter("w", String.valueOf(w)).addQueryParameter("h", String.valueOf(h))
                .addQueryParameter("type", type.name()).build().toString();
    }

    /** The same for an image given by its full address. */
    public static String getImageUrlV2(String url, ResizeType type, int w, int h) {
        return HttpUrl.get(getBaseUrl() + "/image").newBuilder().addQueryParameter("url", url)
                .addQueryParameter("w", String.valueOf(w)).addQueryParameter("h", String.valueOf(h))
                .addQueryParameter("type", type.name()).build().toString();
    }

    // ---- search ----

    /** @param category "track", "people", "album", "selection" or null for all */
    public static SearchResults search(String text, String category, int limit, int offset)
            throws NetworkUnavaliableException, ApiErrorException {
        // A null category is dropped from the query rather than sent as the text "null".
        JSONObject o = object("search", "text", text, "category", category, "limit", limit, "offset", offset);
        return parse(() -> SearchResults.fromJson(o));
    }

    public static SearchSuggest searchSuggest(String text) throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("searchsuggest", "text", text);
        return parse(() -> SearchSuggest.fromJson(o));
    }

    // ---- recommendations ----

    /** @param isTcell true: the showcases come without their content (fetched by getRecommendShowcaseById) */
    public static List<ShowCase> getRecommendations(boolean isTcell) throws NetworkUnavaliableException, ApiErrorException {
        // isTcell is sent as the lite parameter, as 1 or 0.
        return parse(() -> list(array("recommendations", "lite", isTcell), ShowCase::fromJson));
    }

    public static List<ShowCase> getRecommendationsListen() throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("recommendationslisten"), ShowCase::fromJson));
    }

    /** null when it can't be had */
    public static ShowCase getRecommendShowcaseById(int id) {
        try {
            JSONObject o = object("recommendshowcase", "id", id);
            // A null from object or any exception gives null.
            return o == null ? null : ShowCase.fromJson(o);
        } catch (Exception e) {
            return null;
        }
    }

    public static ApiResult<ShowCase> getRecommendationsPage(String slug, int page) {
        // Both page methods call the same server method; genreId is the only extra parameter.
        return result(r -> ShowCase.fromJson((JSONObject) r), null, "recommendationspage", "slug", slug, "page", page);
    }

    public static ApiResult<ShowCase> getRecommendationsPageByGenre(String slug, int page, int genreId) {
        return result(r -> ShowCase.fromJson((JSONObject) r), null, "recommendationspage", "slug", slug, "page", page, "genreId", genreId);
    }

    // ---- the user's own data ----

    /** null when it can't be had */
    public static UserPreferences getPreferences() {
        try {
            // Any exception, including one from fromJson on a null object, gives null.
            return UserPreferences.fromJson(object("preferences"));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean setPreferences(UserPreferences p) {
        // Both id lists are sent comma-joined; true only when the server answers code 0.
        return ok("setpreferences", "genreIds", p.genreIds, "peopleIds", p.peopleIds);
    }

    /** @param type "track", "album", "collection" or "people" */
    public static void like(String type, Set<Integer> ids) throws NetworkUnavaliableException, ApiErrorException {
        // ids are sent comma-joined; an empty set sends an empty ids parameter.
        call("like", "type", type, "ids", ids);
    }

    public static void unlike(String type, Set<Integer> ids) throws NetworkUnavaliableException, ApiErrorException {
        call("unlike", "type", type, "ids", ids);
    }

    public static MyCollection getMyCollection() throws NetworkUnavaliableException, ApiErrorException {
        JSONObject o = object("mycollection");
        return parse(() -> MyCollection.fromJson(o));
    }

    public static ArrayList<Playlist> getPlaylists() throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("playlists"), Playlist::fromJson));
    }

    public static ArrayList<Track> getTrackList(int playlistId) throws NetworkUnavaliableException, ApiErrorException {
        return parse(() -> list(array("tracklist", "id", playlistId), Track::fromJson));
    }

    /** value: the new playlist's id (0 when not created) */
    public static ApiResult<Integer> createPlaylist(String name, boolean isPublic) {
        return result(r -> ((Number) r).intValue(), 0, "createplaylist", "name", name, "isPublic", isPublic);
    }

    public static ApiResult<Object> editPlaylist(int id, String name, boolean isPublic) {
        // The raw result is returned unparsed as the value, and any failure gives null.
        return result(r -> r, null, "editplaylist", "id", id, "name", name, "isPublic", isPublic);
    }

    public static ApiResult<Object> deletePlaylist(int id) {
        return result(r -> r, null, "deleteplaylist", "id", id);
    }

    /** value: the ids the server did not add (empty = all added) */
    public static ApiResult<ArrayList<Integer>> addTracksToPlaylist(int playlistId, int trackId) {
        // The single trackId goes out under the plural trackIds name. On failure the value is a
        // new empty list, the same value as all added, so the code must be checked.
        return result(r -> ints((JSONArray) r), new ArrayList<>(), "addtrackstoplaylist", "playlistId", playlistId, "trackIds", trackId);
    }

    public static ApiResult<Object> removeTrackFromPlaylist(int playlistId, int trackId) {
        return result(r -> r, null, "removetrackfromplaylist", "playlistId", playlistId, "trackId", trackId);
    }

    // ---- reports ----

    /** Listens of downloaded tracks played offline. */
    public static boolean setOfflineListening(Collection<StatStorage.Listen> listens) throws NetworkUnavaliableException, ApiErrorException {
        List<Integer> ids = new ArrayList<>();
        for (StatStorage.Listen l : listens) ids.add(l.trackId);
        // Only track ids are sent, one per listen, so repeated listens of a track stay as
        // duplicates; true only when the result is JSON true.
        return Boolean.TRUE.equals(call("offlinelistening", "ids", ids));
    }

    public static boolean feedback(String name, String email, String phone, String subject, String message) {
        return ok("feedback", "name", name, "email", email, "phone", phone, "subject", subject, "message", message);
    }

    /** @param token the device's push token */
    public static boolean registerDevice(String token) {
        // True only when the server answers code 0; any exception gives false.
        return ok("registerdevice", "pushToken", token);
    }

    public static void deliveryMsg(String messageId) throws NetworkUnavaliableException, ApiErrorException {
        call("deliverymsg", "messageId", messageId);
    }

    public static boolean openMsg(String pushId) {
        return ok("openmsg", "pushId", pushId);
    }

    public static void logPlaydelay(int trackId, int delayMs, String connectionType) throws NetworkUnavaliableException, ApiErrorException {
        // connectionType is left out of the query when it is null.
        call("logplaydelay", "id", trackId, "delay", delayMs, "connection", connectionType);
    }

    /** true when the server answered the call with success */
    private static boolean ok(String method, Object... params) {
        try {
            // Any exception, including runtime ones, becomes false.
            call(method, params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A deferred fetch-and-map step run inside parse; the call exceptions it throws pass through
     * unchanged.
     */
    interface Body<T> {
        T get() throws JSONException, NetworkUnavaliableException, ApiErrorException;
    }

    /** Runs a parse; a reply of the wrong shape is an ApiErrorException(-1). */
    private static <T> T parse(Body<T> body) throws NetworkUnavaliableException, ApiErrorException {
        try {
            return body.get();
        } catch (JSONException | ClassCastException | NullPointerException e) {
            throw new ApiErrorException(-1, "bad reply: " + e);
        }
    }

    // ---- JSON -> objects that have no factory of their own ----

    private static User user(JSONObject o) throws JSONException {
        if (o == null) return null;
        // id and phone are required and throw JSONException when missing; token is optional and
        // stays null when absent.
        User u = new User(o.getInt("id"), o.getString("phone"));
        u.token = o.optString("token", null);
        u.setSubscriptionStatus(subStatus(o.optJSONObject("status")));
        return u;
    }

    private static SubStatus subStatus(JSONObject o) throws JSONException {
        if (o == null) return null;
        JSONArray ch = o.optJSONArray("changesAvailable");
        // A missing changesAvailable gives an empty array; absent type, status and trial read -1,
        // and periodType reads empty.
        String[] changes = new String[ch == null ? 0 : ch.length()];
        for (int i = 0; i < changes.length; i++) changes[i] = ch.getString(i);
        ArrayList<SubPrice> prices = list(o.optJSONArray("prices"),
                p -> new SubPrice(p.getString("subtype"), p.getInt("price")));
        return new SubStatus(o.optInt("type", -1), o.optInt("status", -1), o.optInt("trial", -1), o.optString("periodType", ""),
                changes, prices.toArray(new SubPrice[0]));
    }

    private static BonusStatus bonusStatus(JSONObject o) {
        // A missing daysLeft reads 0; the state text goes to BonusState.Companion.fromString.
        return new BonusStatus(BonusState.Companion.fromString(o.optString("state")), o.optInt("daysLeft"));
    }
}
