/*
 * Models a playable track that is built from API JSON by fromJson, passed between Android
 * components as a Parcelable, and answers player, notification and sharing queries. Artists live
 * in peoples, which are not written to the parcel but rebuilt on reading from the peopleIds string
 * through the local DB. Cover lookups fall back between the track's own cover, the album cover and
 * the first person's cover in different orders. Playback URLs are fetched from API once per id and
 * kept in a map shared by all Track instances, while canPlayNow and findLocalFile consult the
 * injected NetworkUtils, Prefs and LocalStorageUtils.
 */
package com.garvotix.music.core.data.legacy.entity

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils

import java.io.File

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Simple class of track (song).
 * Contains id, name (title) and duration in seconds.
 */
class Track : IPlayable, com.garvotix.music.core.player.IPlayable, Parcelable, KoinComponent {

    /**
     * Unique identifier. Used in Api.
     */
    var id_int: Int = 0

    /**
     * Track name
     */
    @JvmField
    var name: String = ""

    /**
     * Duration in seconds
     */
    var duration_int: Int = 0

    @JvmField
    var album: Album? = null
    /**
     * Filled by fromJson or, after unparceling, from the DB; its first entry is the one used for
     * cover fallbacks.
     */
    val peoples = ArrayList<People>()

    var state: Boolean = false
    @JvmField
    var lyrics: String? = null

    var cover_int: String? = null
    @JvmField
    var hasLyrics: Boolean = false
    /**
     * Ids in the form produced by List.toString, for example "[3, 7]"; the only link to peoples
     * that survives parceling.
     */
    @JvmField
    var peopleIds: String? = null

    /**
     * Not written to the parcel, so it reads 0 after unparceling.
     */
    @Transient
    var albumId: Int = 0

    /**
     * Make hash for this track.
     */
    internal var hash: Int = 0

    /**
     * Resolved from Koin on first use only, so tracks created from a parcel or JSON fetch them
     * when first needed.
     */
    private val networkUtils: NetworkUtils by lazy { get<NetworkUtils>() }
    private val prefs: Prefs by lazy { get<Prefs>() }

    val peoplesAsString: String
        get() = when {
            // With no people of its own the track borrows the album's artist string, or empty when
            // there is no album; otherwise names are joined with ", ".
            peoples.size == 0 -> album?.peoplesAsString ?: ""
            else -> peoples.joinToString(", ") { it.name }
        }

    val coverFirstPeople: String?
        get() {
            // Only the first person's cover is tried, then the album cover; null when both are
            // missing.
            var res: String? = coverFromPeoples

            if (res == null) res = coverFromAlbum

            return res
        }

    val coverFromPeoples: String?
        get() = if (peoples.size == 0) null else peoples[0].cover

    val coverFromAlbum: String?
        get() =  album?.cover?.takeIf { it.isNotEmpty() }

    val coverFirstAlbum: String?
        get() {
            var res: String? = coverFromAlbum

            // Album cover first, then the first person's cover, which may itself be null.
            if (res == null || res.isEmpty()) res = coverFromPeoples

            return res
        }

    val allNeededCovers: Collection<String>
        get() {
            // A set, so a cover URL shared by track, people and album is returned once; null
            // covers are skipped.
            val covers = HashSet<String>()

            cover_int?.let { covers.add(it) }

                for (people in peoples)
                    people.cover?.let { covers.add(it) }


                album?.let {album->
                    album.cover ?.let { covers.add(album.cover!!) }
                    album.extraCover?.let { covers.add(album.extraCover!!) }
                }


            return covers
        }

    /**
     * @param id   unique identifier
     * @param name track name
     * @param duration in seconds
     */
    constructor(id: Int, name: String, duration: Int) {
        this.id_int = id
        this.name = name
        this.duration_int = duration
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected constructor(`in`: Parcel) {
        this.id_int = `in`.readInt()
        this.duration_int = `in`.readInt()
        this.name = `in`.readString()
        this.album = `in`.readParcelable(Album::class.java.classLoader)
        this.state = `in`.readByte().toInt() != 0
        this.lyrics = `in`.readString()
        this.cover_int = `in`.readString()
        this.hasLyrics = `in`.readByte().toInt() != 0
        peopleIds = `in`.readString()

        // Peoples stay empty when no ids were parcelled or the DB returns null.
        if (peopleIds != null) {
            val peoplesParcel = DB.instance().getPeoplesByIds(getPeopleIdsArray(peopleIds!!))
            if (peoplesParcel != null) {
                peoples.addAll(peoplesParcel)
            }
        }

    }


    override fun getId(): Int = id_int

    /**
     * Return track name for notification. Used in playing music
     *
     * @return track name

     * @see player.IPlayable
     */
    override  fun getNotificationTitle(context:Context): String {
        return name
    }

    /**
     * Return peoples as notification text. Used in playing music
     *
     * @return peoples as string

     * @see player.IPlayable
     */
   override fun getNotificationText(context:Context): String? {
        return peoplesAsString
    }

    override fun getComplexNotificationText(context: Context): String?{
        val res = ArrayList<String>()
        // The artist part is added only when an album is set, giving "Artist - Title"; without an
        // album the result is just the name.
        if(album!=null){
            val peoples = peoplesAsString
            if(peoples.isNotEmpty()) {
                res.add(peoples)
            }
        }
        res.add(name)
        return res.joinToString (separator = " - ")
    }

    /**
     * Check and find file for current track.
     * Search is done only by track id.

     * @return file in local storage
     * or null if it does not exists
     */

    override fun findLocalFile() : File? {
        val localStorageUtils = get<LocalStorageUtils> ()
        return localStorageUtils.findTrackFile(id_int)
    }


    /**
     * Returns the playing url, cached per track id
     */
    @Synchronized
    @Throws(ApiErrorException::class, NetworkUnavaliableException::class)
    override fun getPlayingUrl(): String {
        // A cache hit skips the network; on a miss API.getTrackURL is called, and if it throws
        // nothing is cached, so the next call tries again.
        if (linksCache.containsKey(id_int))
            return linksCache[id_int]!!

        val link = API.getTrackURL(id_int)
        linksCache[id_int] = link

        return link
    }




    override fun getDuration(): Int {
        return duration_int
    }

    val durationString: String
        get() {
            // Example: 125 seconds gives min 2 and sec 5, padded to "2:05".
            val sec = duration_int % 60
            val min = duration_int / 60
            return min.toString() + ":" + if (sec < 10) "0$sec" else sec
        }

    override fun getShareLink(): String {
        return "https://music.example/tracks/" + id_int + "/"
    }

    override fun getShareId(): Int{
        return id_int
    }

    override fun getCover(): String? {
        // An empty own cover counts as missing and falls back to the album cover, then the first
        // person's cover.
        return if (cover_int != null && cover_int!!.length > 0) cover_int else coverFirstAlbum
    }

    override fun getUri(): Uri{
        return Uri.parse("id://" + this.getId())
    }

    override  fun isLiked():Boolean {
        return DB.instance().isTrackLiked(this.getId())
    }

    /**
     * Generate a hashcode.

     * @see .hash
     */
    override fun hashCode(): Int {
        // Computed from the id on first call and cached; id 5 gives 5*31+72 = 227. Consistent with
        // equals, which also compares only the id.
        if (hash == 0)
            hash = id * 31 + 72
        return hash
    }

    override fun equals(other: Any?): Boolean {
        return other is Track && this.id_int == other.id_int
    }

    override fun toString(): String {
        return "Track { id = $id_int, name = $name }"
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Peoples themselves are not written; only peopleIds is, and the reading constructor resolves
     * it through the DB.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id_int)
        dest.writeInt(this.duration_int)
        dest.writeString(this.name)
        dest.writeParcelable(album, flags)
        dest.writeByte((if (state) 1 else 0).toByte())
        dest.writeString(lyrics)
        dest.writeString(cover_int)
        dest.writeByte((if (hasLyrics) 1 else 0).toByte())
        dest.writeString(peopleIds)
    }

    private fun getPeopleIdsArray(arr: String): List<Int> {
        // Strips brackets and whitespace, then splits on commas: "[3, 7]" becomes "3" and "7",
        // then [3, 7]. An empty string yields no ids because the trailing empty piece is dropped.
        val stringArray:List<String> = arr.replace("\\[".toRegex(), "")
                .replace("\\]".toRegex(), "")
                .replace("\\s".toRegex(), "")
                .split(",".toRegex())
                .dropLastWhile { it.isEmpty() }

        val elements = mutableListOf<Int>()

        for(element in stringArray) {
            try {
                elements.add(Integer.parseInt(element))
            } catch (e:NumberFormatException) {
                // non-numeric ids are skipped
            }
        }
        return elements
    }

    override fun getGenresAsString(): String? {
        return "Genre"
    }

    override fun getSharingText(): String? {
        return null
    }

    fun canPlayNow():Boolean{
        // Online, a track is always reported playable; when the offline preference is set or there
        // is no connection, only a track with a local file can play.
        if (prefs.isOffline() || !networkUtils.isConnected) {
            if (findLocalFile() == null)
                return false
        }
        return true
    }

    companion object CREATOR : Parcelable.Creator<Track> {

        override fun createFromParcel(`in`: Parcel): Track {
            return Track(`in`)
        }

        override fun newArray(size: Int): Array<Track?> {
            return arrayOfNulls(size)
        }

        /**
         * Shared by every Track and keyed by id, so copies of the same track reuse one URL;
         * nothing here removes entries.
         */
        val linksCache = HashMap<Int, String>()

        /**
         * JSON: id, name, duration (seconds), cover, album (Album object), albumId, peoples (People
         * objects), hasLyrics, lyrics, state (available on the server; true when absent).
         */
        @JvmStatic
        fun fromJson(o: org.json.JSONObject): Track = Track(o.getInt("id"), o.optString("name"), o.optInt("duration")).apply {
            // An explicit JSON null is kept as null instead of going through optString.
            cover_int = if (o.isNull("cover")) null else o.optString("cover")
            album = o.optJSONObject("album")?.let { Album.fromJson(it) }
            // Prefers the nested album's id and falls back to the albumId key, which is 0 when
            // both are absent.
            albumId = album?.id ?: o.optInt("albumId")
            o.optJSONArray("peoples")?.let { a -> for (i in 0 until a.length()) peoples.add(People.fromJson(a.getJSONObject(i))) }
            // Stores the id list's toString, for example "[3, 7]", which is the format
            // getPeopleIdsArray parses back after parceling.
            if (peoples.isNotEmpty()) peopleIds = peoples.map { it.id }.toString()
            hasLyrics = o.optBoolean("hasLyrics")
            lyrics = if (o.isNull("lyrics")) null else o.optString("lyrics")
            // A missing state defaults to true.
            state = o.optBoolean("state", true)
        }
    }
}
