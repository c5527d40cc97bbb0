/*
 * Wraps the default SharedPreferences in typed properties grouped by area: session, the
 * monthly-tariff experiment, settings, push, refresh times, statistics and the player's saved
 * queue. Every public accessor is just a key and a default passed to the private storage helpers
 * at the top, so changing a key string orphans the value already stored under the old one. Offline
 * mode is the only property whose change also notifies listeners, through the
 * LocalBroadcastManager given to the constructor. One instance is built from a Context and that
 * manager and fetched through Koin elsewhere, as ActivityGetBonus and API do.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.R;
import com.garvotix.music.core.data.BonusStatus;
import com.garvotix.music.core.data.legacy.entity.User;
import com.garvotix.music.core.player.ListInfo;
import com.garvotix.music.core.player.PlayerMode;
import com.garvotix.music.core.player.PlayerRepeat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import timber.log.Timber;

/**
 * The app's settings and session, kept in the default SharedPreferences under the prefix "prefs_"
 * (through SharedPreferencesWrapper); every write is committed at once. Objects (user, bonus status,
 * list info) are stored Java-serialized in Base64. Java, so Kotlin callers may use both the
 * property and the getter/setter forms. Times are epoch milliseconds; the setters without an
 * argument store the current time.
 */
public class Prefs {

    /** Sent through the LocalBroadcastManager when offline mode is switched; EXTRA_OFFLINE is 1 when on. */
    public static final String ONLINE_OFFLINE_CHANGED = "ONLINE_OFFLINE_CHANGED";
    /**
     * The broadcast carries the offline flag under this key as an int, not a boolean.
     */
    public static final String EXTRA_OFFLINE = "offline";

    private final Context context;
    private final LocalBroadcastManager bm;
    private final SharedPreferencesWrapper sp;

    public Prefs(Context context, LocalBroadcastManager bm) {
        this.context = context;
        this.bm = bm;
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // The wrapper keeps this one editor for its lifetime; each setter below puts one value and
        // commits it before returning.
        sp = new SharedPreferencesWrapper(shared, shared.edit(), "prefs");
    }

    // ---- storage ----

    private boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    private void setBoolean(String key, boolean value) {
        sp.putBoolean(key, value).commit();
    }

    private int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    private void setInt(String key, int value) {
        sp.putInt(key, value).commit();
    }

    private long getLong(String key) {
        // Every long in this class defaults to 0 through this helper.
        return sp.getLong(key, 0);
    }

    private void setLong(String key, long value) {
        sp.putLong(key, value).commit();
    }

    private String getString(String key, String def) {
        return sp.getString(key, def);
    }

    private void setString(String key, String value) {
        sp.putString(key, value).commit();
    }

    private Object getObject(String key) {
        String s = sp.getString(key, null);
        // A missing key returns null before any decoding.
        if (s == null) return null;
        // The Base64 text is decoded to bytes and read through PrefsObjectInputStream, which
        // try-with-resources closes on every path.
        try (PrefsObjectInputStream in = new PrefsObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (Exception e) {
            // Any failure, such as a corrupt string or a stored class that no longer deserializes,
            // is logged and read as null, just like a missing key.
            Timber.e(e);
            return null;
        }
    }

    private void setObject(String key, Serializable value) {
        if (value == null) {
            // Storing null removes the key, so getObject then takes its missing-key path.
            sp.remove(key).commit();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (Exception e) {
            Timber.e(e);
            // On a serialization failure nothing is written and the previous value stays stored.
            return;
        }
        // NO_WRAP keeps the text on one line; the DEFAULT decoding in getObject reads it back.
        setString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    // ---- session ----

    public User getUser() {
        // Null when never set, removed, or unreadable.
        return (User) getObject("user");
    }

    public void setUser(User user) {
        // Passing null removes the stored user.
        setObject("user", user);
    }

    public BonusStatus getBonusStatus() {
        // Null when never set or unreadable; passing null to setBonusStatus removes it.
        return (BonusStatus) getObject("bonusStatus");
    }

    public void setBonusStatus(BonusStatus bonusStatus) {
        setObject("bonusStatus", bonusStatus);
    }

    public String getMSISDNHash() {
        // Null until a hash is stored.
        return getString("msisdnHash", null);
    }

    public void setMSISDNHash(String hash) {
        setString("msisdnHash", hash);
    }

    /** test builds: the header-enrichment hash to send */
    public String getHeHeaderToAdd() {
        // A null or empty value means API adds no X-Msisdn header to msisdnhash calls.
        return getString("heHeaderToAdd", null);
    }

    public void setHeHeaderToAdd(String hash) {
        setString("heHeaderToAdd", hash);
    }

    public boolean getRulesAccepted() {
        // False until stored, as are the other session flags below.
        return getBoolean("rulesAccepted", false);
    }

    public void setRulesAccepted(boolean accepted) {
        setBoolean("rulesAccepted", accepted);
    }

    public boolean getOnboardingPassed() {
        return getBoolean("onboardingPassed", false);
    }

    public void setOnboardingPassed(boolean passed) {
        setBoolean("onboardingPassed", passed);
    }

    public boolean getFeedbackSent() {
        return getBoolean("feedbackSent", false);
    }

    public void setFeedbackSent(boolean sent) {
        setBoolean("feedbackSent", sent);
    }

    // ---- experiment "monthly tariff as default" ----

    public boolean getExMonthlyTariffIsDefault() {
        // The experiment's three values are plain keys; false and null are their unset states.
        return getBoolean("exMonthlyTariffIsDefault", false);
    }

    public void setExMonthlyTariffIsDefault(boolean value) {
        setBoolean("exMonthlyTariffIsDefault", value);
    }

    public String getExPhoneNumber() {
        return getString("exPhoneNumber", null);
    }

    public void setExPhoneNumber(String phone) {
        setString("exPhoneNumber", phone);
    }

    public String getExperimentalMsisdnHash() {
        return getString("experimentalMsisdnHash", null);
    }

    public void setExperimentalMsisdnHash(String hash) {
        setString("experimentalMsisdnHash", hash);
    }

    // ---- settings ----

    /** "dark" (default) or "light" */
    public String getTheme() {
        return getString("theme", "dark");
    }

    public void setTheme(String theme) {
        // Stored as given; ActivityGetBonus treats only "light" specially and gives every other
        // string the dark theme.
        setString("theme", theme);
    }

    /** Language code (en, ru, tg, uz, kk); by default the one of the device's locale (R.string.lang_loc_code). */
    public String getLanguage() {
        // The fallback is read from resources on each call, so it follows the current
        // configuration until a language is stored.
        return getString("language", context.getString(R.string.lang_loc_code));
    }

    public void setLanguage(String language) {
        setString("language", language);
    }

    public boolean isOffline() {
        return getBoolean("offline", false);
    }

    /** A change is broadcast as ONLINE_OFFLINE_CHANGED. */
    public void setOffline(boolean offline) {
        // An unchanged value returns early, so listeners hear only real switches and nothing is
        // rewritten.
        if (offline == isOffline()) return;
        setBoolean("offline", offline);
        Intent intent = new Intent(ONLINE_OFFLINE_CHANGED);
        // IntentData writes the flag as 1 or 0, so receivers read it as an int.
        new IntentData(intent).setInt(EXTRA_OFFLINE, offline ? 1 : 0);
        bm.sendBroadcast(intent);
    }

    public boolean getUpdateInstallAvailable() {
        // Only the flag is stored; setting it triggers nothing here.
        return getBoolean("updateInstallAvailable", false);
    }

    public void setUpdateInstallAvailable(boolean available) {
        setBoolean("updateInstallAvailable", available);
    }

    public boolean getUpdateWasSuggested() {
        return getBoolean("updateWasSuggested", false);
    }

    public void setUpdateWasSuggested(boolean suggested) {
        setBoolean("updateWasSuggested", suggested);
    }

    /** Whether the one-time reset of the stored times (App) was done. */
    public boolean is20Migrated() {
        return getBoolean("is20Migrated", false);
    }

    public void set20Migrated(boolean migrated) {
        setBoolean("is20Migrated", migrated);
    }

    // ---- push ----

    public String getGCMToken() {
        // Null until a token is stored.
        return getString("gcmToken", null);
    }

    public void setGCMToken(String token) {
        setString("gcmToken", token);
    }

    public boolean isGCMTokenSended() {
        return getBoolean("gcmTokenSended", false);
    }

    public boolean getGCMTokenSended() {
        // Reads the same key as isGCMTokenSended.
        return isGCMTokenSended();
    }

    public void setGCMTokenSended(boolean sended) {
        setBoolean("gcmTokenSended", sended);
    }

    /** The language the token was registered with. */
    public String getGcmLocale() {
        return getString("gcmLocale", null);
    }

    public void setGcmLocale(String locale) {
        setString("gcmLocale", locale);
    }

    public boolean isTopicSubscribed() {
        return getBoolean("topicSubscribed", false);
    }

    public boolean getTopicSubscribed() {
        // Reads the same key as isTopicSubscribed.
        return isTopicSubscribed();
    }

    public void setTopicSubscribed(boolean subscribed) {
        setBoolean("topicSubscribed", subscribed);
    }

    /** The mp3 attachment of the last push, played by MediaBrowserService. */
    public String getUrlTrack() {
        return getString("urlTrack", null);
    }

    public void setUrlTrack(String url) {
        setString("urlTrack", url);
    }

    // ---- times of the last refreshes ----

    public long getCatalogTime() {
        // A time that was never stored reads 0, so the current time minus it equals the whole
        // current epoch time.
        return getLong("catalogTime");
    }

    public void setCatalogTime(long time) {
        setLong("catalogTime", time);
    }

    public void setCatalogTime() {
        // Stores System.currentTimeMillis(), so the value follows the device clock rather than
        // uptime.
        setCatalogTime(System.currentTimeMillis());
    }

    public long getRecommendationsTime() {
        return getLong("recommendationsTime");
    }

    public void setRecommendationsTime(long time) {
        setLong("recommendationsTime", time);
    }

    public void setRecommendationsTime() {
        setRecommendationsTime(System.currentTimeMillis());
    }

    public long getRecommendationsListenTime() {
        return getLong("recommendationsListenTime");
    }

    public void setRecommendationsListenTime(long time) {
        setLong("recommendationsListenTime", time);
    }

    public void setRecommendationsListenTime() {
        setRecommendationsListenTime(System.currentTimeMillis());
    }

    public long getShopwindowTimeOld() {
        return getLong("shopwindowTimeOld");
    }

    /**
     * The old and new shop-window times are kept under separate keys.
     */
    public void setShopwindowTimeOld(long time) {
        setLong("shopwindowTimeOld", time);
    }

    public void setShopwindowTimeOld() {
        setShopwindowTimeOld(System.currentTimeMillis());
    }

    public long getShopwindowTimeNew() {
        return getLong("shopwindowTimeNew");
    }

    public void setShopwindowTimeNew(long time) {
        setLong("shopwindowTimeNew", time);
    }

    public void setShopwindowTimeNew() {
        setShopwindowTimeNew(System.currentTimeMillis());
    }

    public long getStationsTime() {
        return getLong("stationsTime");
    }

    public void setStationsTime(long time) {
        setLong("stationsTime", time);
    }

    public void setStationsTime() {
        setStationsTime(System.currentTimeMillis());
    }

    // ---- statistics ----

    /** Start of the week of the first launch (analytics cohort); 0 until set. */
    public long getUserCohortTimestamp() {
        return getLong("userCohortTimestamp");
    }

    public void setUserCohortTimestamp(long time) {
        setLong("userCohortTimestamp", time);
    }

    public int getPlaylistCount() {
        // Counters default to 0 and are overwritten, not incremented, by their setters.
        return getInt("playlistCount", 0);
    }

    public void setPlaylistCount(int count) {
        setInt("playlistCount", count);
    }

    public int getListenedTracksCount() {
        return getInt("listenedTracksCount", 0);
    }

    public void setListenedTracksCount(int count) {
        // Overwrites the count; callers pass the new total.
        setInt("listenedTracksCount", count);
    }

    /** seconds */
    public int getListenedTracksDuration() {
        return getInt("listenedTracksDuration", 0);
    }

    public void setListenedTracksDuration(int duration) {
        // The total in seconds is held as an int, so about 68 years fit before it overflows.
        setInt("listenedTracksDuration", duration);
    }

    /** Ids of the server playlists holding the liked items (from MyCollection). */
    public void setCollectionTracksId(int id) {
        // Four setters share one pattern: each server id overwrites its own key.
        setInt("collectionTracksId", id);
    }

    public void setCollectionAlbumsId(int id) {
        setInt("collectionAlbumsId", id);
    }

    public void setCollectionCollectionsId(int id) {
        setInt("collectionCollectionsId", id);
    }

    public void setCollectionPeoplesId(int id) {
        setInt("collectionPeoplesId", id);
    }

    // ---- player ----

    public boolean isShuffle() {
        // Shuffle is off when nothing is stored.
        return getBoolean("shuffle", false);
    }

    public boolean getShuffle() {
        return isShuffle();
    }

    public void setShuffle(boolean shuffle) {
        setBoolean("shuffle", shuffle);
    }

    public PlayerRepeat getRepeat() {
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
        // renaming a PlayerRepeat constant breaks reading values saved under the old name.
        return PlayerRepeat.valueOf(getString("repeat", PlayerRepeat.NONE.name()));
    }

    public void setRepeat(PlayerRepeat repeat) {
        // Stored by name rather than ordinal, so reordering the constants keeps saved values
        // valid.
        setString("repeat", repeat.name());
    }

    /** What the saved queue holds. */
    public PlayerMode getLastOrderMode() {
        // Read the same way as getRepeat; when nothing is stored it gives PlayerMode.tracks.
        return PlayerMode.valueOf(getString("lastOrderMode", PlayerMode.tracks.name()));
    }

    public void setLastOrderMode(PlayerMode mode) {
        setString("lastOrderMode", mode.name());
    }

    public int getLastIndexInPlayOrder() {
        // 0 when nothing was saved, the same as a saved first position.
        return getInt("lastIndexInPlayOrder", 0);
    }

    public void setLastIndexInPlayOrder(int index) {
        setInt("lastIndexInPlayOrder", index);
    }

    public ListInfo getListInfo() {
        // ListInfo goes through Java serialization, so changing its class can make older stored
        // copies unreadable, which reads as null.
        return (ListInfo) getObject("listInfo");
    }

    public void setListInfo(ListInfo listInfo) {
        setObject("listInfo", listInfo);
    }

    public int getPlayerShuffleFirstTrackNumber() {
        // 0 when never stored.
        return getInt("playerShuffleFirstTrackNumber", 0);
    }

    public void setPlayerShuffleFirstTrackNumber(int number) {
        setInt("playerShuffleFirstTrackNumber", number);
    }

    /** -1 when no shuffle order was made yet */
    public int getPlayerShuffleSeed() {
        return getInt("playerShuffleSeed", -1);
    }

    public void setPlayerShuffleSeed(int seed) {
        // Storing -1 brings back the no-order-yet state that a missing key also reads as.
        setInt("playerShuffleSeed", seed);
    }
}
