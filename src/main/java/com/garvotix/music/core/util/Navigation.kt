/*
 * Turns requests for screens, menus and playback into Intents sent through the in-process
 * LocalBroadcastManager, so the caller needs no reference to whoever handles them. Each method
 * builds an Intent whose action is one of the companion's ACTION_ strings and puts its arguments
 * under EXTRA_ keys. The receiver for that action must read the same keys, so these constants are
 * the contract between sender and receiver. Nothing is kept between calls, and each method
 * broadcasts at once. The track, album and selection menus wrap their data in a nested Bundle,
 * while the other methods put extras straight on the Intent.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track

class Navigation(val bm: LocalBroadcastManager,
                 val context: Context) {
    fun showSettings() {
        bm.sendBroadcast(Intent(ACTION_SHOW_SETTINGS))
    }

    fun showSelectGenres() {
        bm.sendBroadcast(Intent(ACTION_SHOW_SELECT_GENRES))
    }

    /**
     * This method and the Int overload below share ACTION_SHOW_SELECTION but fill different keys,
     * EXTRA_SELECTION here and EXTRA_SELECTION_ID there, so a receiver tells them apart by which
     * key is present.
     */
    fun showSelection(selection: Selection) {
        val intent = Intent(ACTION_SHOW_SELECTION).apply {
            putExtra(EXTRA_SELECTION, selection)
        }
        bm.sendBroadcast(intent)
    }

    fun showSelection(selectionId: Int) {
        val intent = Intent(ACTION_SHOW_SELECTION).apply {
            putExtra(EXTRA_SELECTION_ID, selectionId)
        }
        bm.sendBroadcast(intent)
    }

    fun showAlbum(album: Album) {
        val intent = Intent(ACTION_SHOW_ALBUM).apply {
            putExtra(EXTRA_ALBUM, album)
        }
        bm.sendBroadcast(intent)
    }

    /**
     * EXTRA_TRACK_ID is always attached, so a call such as showAlbum(12) still carries
     * EXTRA_TRACK_ID = -1. The object overload above sends EXTRA_ALBUM instead of EXTRA_ALBUM_ID.
     */
    fun showAlbum(albumId: Int, trackId: Int = -1) {
        val intent = Intent(ACTION_SHOW_ALBUM).apply {
            putExtra(EXTRA_ALBUM_ID, albumId)
            putExtra(EXTRA_TRACK_ID, trackId)
        }
        bm.sendBroadcast(intent)
    }

    fun showPlaylist(playlist: Playlist) {
        val intent = Intent(ACTION_SHOW_PLAYLIST).apply {
            putExtra(EXTRA_PLAYLIST, playlist)
        }
        bm.sendBroadcast(intent)
    }

    fun showPeople(people: People) {
        val intent = Intent(ACTION_SHOW_PEOPLE).apply {
            putExtra(EXTRA_PEOPLE, people)
        }
        bm.sendBroadcast(intent)
    }

    /**
     * An empty list sends nothing. Otherwise the list, with any null entries, is copied into an
     * ArrayList because putParcelableArrayListExtra accepts only that type.
     */
    fun showArtistFromPlayer(artists: List<People?>) {
        if (artists.isNotEmpty()) {
            val intent = Intent(ACTION_SHOW_ARTIST_FROM_PLAYER).apply {
                putParcelableArrayListExtra(EXTRA_ARTISTS_LIST, ArrayList(artists))
            }
            bm.sendBroadcast(intent)
        }
    }

    /**
     * The track list and the people id travel in one Intent, so the receiver gets both together.
     */
    fun showPeopleTracks(peopleId: Int, trackList: List<Track>) {
        val intent = Intent(ACTION_SHOW_PEOPLE_TRACKS).apply {
            putParcelableArrayListExtra(EXTRA_PEOPLE_TRACKS, ArrayList(trackList))
            putExtra(EXTRA_PEOPLE_ID, peopleId)
        }
        bm.sendBroadcast(intent)
    }

    /**
     * Unlike showArtistFromPlayer, this has no empty check, so an empty list is still broadcast.
     */
    fun showPeopleSelections(selectionList: List<Selection?>) {
        val intent = Intent(ACTION_SHOW_PEOPLE_SELECTIONS).apply {
            putParcelableArrayListExtra(EXTRA_PEOPLE_SELECTIONS, ArrayList(selectionList))
        }
        bm.sendBroadcast(intent)
    }

    fun showSearch() {
        val intent = Intent(ACTION_SHOW_SEARCH)
        bm.sendBroadcast(intent)
    }

    /**
     * The receiver must read EXTRA_SEARCH_MORE_CONTENT_TYPE back as the same DataType that was put
     * here.
     */
    fun showSearchMore(contentType: DataType) {
        val intent = Intent(ACTION_SHOW_SEARCH_MORE).apply {
            putExtra(EXTRA_SEARCH_MORE_CONTENT_TYPE, contentType)
        }
        bm.sendBroadcast(intent)
    }

    fun showMyMusicMore() {
        bm.sendBroadcast(Intent(ACTION_SHOW_MY_MUSIC_MORE))
    }

    fun showAuth() {
        throw NotImplementedError()
    }

    /**
     * The bundle always holds EXTRA_TRACK and EXTRA_TRACK_PARENT_TYPE. For example, with playlist
     * = null it holds TrackHolderParentType.COMMON and no EXTRA_TRACK_PARENT_PLAYLIST. With a
     * playlist it holds PLAYLIST plus the playlist itself.
     */
    fun showTrackMenu(track: Track, playlist: Playlist?) {
        val intent = Intent(ACTION_SHOW_TRACK_MENU)
        val bundle = Bundle().apply {
            putParcelable(EXTRA_TRACK, track)
            // let returns the Unit from putSerializable, which is not null, so the elvis branch
            // runs only when playlist is null.
            playlist?.let {
                putParcelable(EXTRA_TRACK_PARENT_PLAYLIST, playlist)
                putSerializable(EXTRA_TRACK_PARENT_TYPE, TrackHolderParentType.PLAYLIST)
            } ?: putSerializable(EXTRA_TRACK_PARENT_TYPE, TrackHolderParentType.COMMON)
        }
        intent.putExtra(EXTRA_TRACK_BUNDLE, bundle)
        bm.sendBroadcast(intent)
    }

    /**
     * A null album is still stored, under EXTRA_ALBUM inside the bundle. The receiver must first
     * take EXTRA_ALBUM_BUNDLE from the Intent and then read EXTRA_ALBUM from that bundle, not from
     * the Intent itself as showAlbum does.
     */
    fun showAlbumMenu(album: Album?) {
        val intent = Intent(ACTION_SHOW_ALBUM_MENU)
        val bundle = Bundle().apply {
            putParcelable(EXTRA_ALBUM, album)
        }
        intent.putExtra(EXTRA_ALBUM_BUNDLE, bundle)
        bm.sendBroadcast(intent)
    }

    /**
     * The layout matches showAlbumMenu: a possibly null selection sits under EXTRA_SELECTION
     * inside the bundle stored at EXTRA_SELECTION_BUNDLE.
     */
    fun showSelectionMenu(selection: Selection?) {
        val intent = Intent(ACTION_SHOW_SELECTION_MENU)
        val bundle = Bundle().apply {
            putParcelable(EXTRA_SELECTION, selection)
        }
        intent.putExtra(EXTRA_SELECTION_BUNDLE, bundle)
        bm.sendBroadcast(intent)
    }

    /**
     * Unlike the track, album and selection menus, people and the fromPeopleFragment flag go
     * directly on the Intent. The flag tells the receiver which kind of screen opened the menu.
     */
    fun showPeopleMenu(people: People?, fromPeopleFragment: Boolean) {
        val intent = Intent(ACTION_SHOW_PEOPLE_MENU).apply {
            putExtra(EXTRA_PEOPLE, people)
            putExtra(EXTRA_FROM_PEOPLE_FRAGMENT, fromPeopleFragment)
        }
        bm.sendBroadcast(intent)
    }

    fun showPlaylistMenu(playlist: Playlist?) {
        val intent = Intent(ACTION_SHOW_PLAYLIST_MENU).apply {
            putExtra(EXTRA_PLAYLIST, playlist)
        }
        bm.sendBroadcast(intent)
    }

    /**
     * The track goes straight on the Intent under EXTRA_TRACK. showTrackMenu uses that same key,
     * but inside its bundle.
     */
    fun showAddToPlaylistMenu(track: Track) {
        val intent = Intent(ACTION_SHOW_ADDTOPLAYLIST_MENU).apply {
            putExtra(EXTRA_TRACK, track)
        }
        bm.sendBroadcast(intent)
    }

    fun showRecommendationsMore() {
        bm.sendBroadcast(Intent(ACTION_SHOW_RECOMMENDATIONS_MORE))
    }

    fun showAbout() {
        bm.sendBroadcast(Intent(ACTION_SHOW_ABOUT_SERVICE))
    }

    fun showFeedback() {
        bm.sendBroadcast(Intent(ACTION_SHOW_FEEDBACK))
    }

    /**
     * The play methods use their own EXTRA_PLAY_ keys, kept apart from the show keys even where
     * the id type is the same.
     */
    fun playAlbum(albumId: Int) {
        val intent = Intent(ACTION_PLAY_ALBUM).apply {
            putExtra(EXTRA_PLAY_ALBUM_ID, albumId)
        }
        bm.sendBroadcast(intent)
    }

    fun playSelection(selectionId: Int) {
        val intent = Intent(ACTION_PLAY_SELECTION).apply {
            putExtra(EXTRA_PLAY_SELECTION_ID, selectionId)
        }
        bm.sendBroadcast(intent)
    }

    /**
     * This shares ACTION_PLAY_SELECTION with the id overload above, and the receiver tells them
     * apart by EXTRA_PLAY_SELECTION versus EXTRA_PLAY_SELECTION_ID.
     */
    fun playSelection(selection: Selection) {
        val intent = Intent(ACTION_PLAY_SELECTION).apply {
            putExtra(EXTRA_PLAY_SELECTION, selection)
        }
        bm.sendBroadcast(intent)
    }

    fun playPlaylist(playlistId: Int) {
        val intent = Intent(ACTION_PLAY_PLAYLIST).apply {
            putExtra(EXTRA_PLAY_PLAYLIST_ID, playlistId)
        }
        bm.sendBroadcast(intent)
    }

    fun show4GBonus() {
        bm.sendBroadcast(Intent(ACTION_SHOW_4G_BONUS))
    }

    /**
     * Each string equals its constant's name, and receivers match these strings exactly. Changing
     * one means changing the sending method and its receiver together.
     */
    companion object {
        const val EXTRA_FROM_PEOPLE_FRAGMENT = "EXTRA_FROM_PEOPLE_FRAGMENT"
        const val EXTRA_SELECTION = "EXTRA_SELECTION"
        const val EXTRA_SELECTION_ID = "EXTRA_SELECTION_ID"
        const val EXTRA_PLAYLIST = "EXTRA_PLAYLIST"
        const val EXTRA_PEOPLE = "EXTRA_PEOPLE"
        const val EXTRA_ARTISTS_LIST = "EXTRA_ARTISTS_LIST"
        const val EXTRA_PEOPLE_TRACKS = "EXTRA_PEOPLE_TRACKS"
        const val EXTRA_PEOPLE_SELECTIONS = "EXTRA_PEOPLE_SELECTIONS"
        const val EXTRA_PEOPLE_ID = "EXTRA_PEOPLE_ID"
        const val EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID"
        const val EXTRA_TRACK_ID = "EXTRA_TRACK_ID"
        const val EXTRA_ALBUM = "EXTRA_ALBUM"
        const val EXTRA_SELECTION_BUNDLE = "EXTRA_SELECTION_BUNDLE"
        const val EXTRA_SEARCH_MORE_CONTENT_TYPE = "EXTRA_SEARCH_MORE_CONTENT_TYPE"
        const val EXTRA_TRACK_PARENT_PLAYLIST = "EXTRA_TRACK_PARENT_PLAYLIST"
        const val EXTRA_TRACK_PARENT_TYPE = "EXTRA_TRACK_PARENT_TYPE"
        const val EXTRA_ALBUM_BUNDLE = "EXTRA_ALBUM_BUNDLE"
        const val EXTRA_TRACK_BUNDLE = "EXTRA_TRACK_BUNDLE"
        const val EXTRA_TRACK = "EXTRA_TRACK"
        const val EXTRA_PLAY_ALBUM_ID = "EXTRA_PLAY_ALBUM_ID"
        const val EXTRA_PLAY_SELECTION_ID = "EXTRA_PLAY_SELECTION_ID"
        const val EXTRA_PLAY_PLAYLIST_ID = "EXTRA_PLAY_PLAYLIST_ID"
        const val EXTRA_PLAY_ALBUM = "EXTRA_PLAY_ALBUM"
        const val EXTRA_PLAY_SELECTION = "EXTRA_PLAY_SELECTION"
        const val ACTION_PLAY_SELECTION = "ACTION_PLAY_SELECTION"
        const val ACTION_PLAY_ALBUM = "ACTION_PLAY_ALBUM"
        const val ACTION_PLAY_PLAYLIST = "ACTION_PLAY_PLAYLIST"
        const val EXTRA_RECOMMENDATIONS_SHOWCASE = "EXTRA_RECOMMENDATIONS_SHOWCASE"
        const val ACTION_SHOW_ALBUM = "ACTION_SHOW_ALBUM"
        const val ACTION_SEARCH_ON_BACK_PRESSED = "ACTION_SEARCH_ON_BACK_PRESSED"
        const val ACTION_SHOW_PLAYLIST = "ACTION_SHOW_PLAYLIST"
        const val ACTION_SHOW_SELECTION = "ACTION_SHOW_SELECTION"
        const val ACTION_SHOW_PEOPLE = "ACTION_SHOW_PEOPLE"
        const val ACTION_SHOW_ARTIST_FROM_PLAYER = "ACTION_SHOW_ARTIST_FROM_PLAYER"
        const val ACTION_SHOW_PEOPLE_TRACKS = "ACTION_SHOW_PEOPLE_TRACKS"
        const val ACTION_SHOW_PEOPLE_SELECTIONS = "ACTION_SHOW_PEOPLE_SELECTIONS"
        const val ACTION_SHOW_SEARCH = "ACTION_SHOW_SEARCH"
        const val ACTION_SHOW_SEARCH_MORE = "ACTION_SHOW_SEARCH_MORE"
        const val ACTION_SHOW_MY_MUSIC_MORE = "ACTION_SHOW_MY_MUSIC_MORE"
        const val ACTION_SHOW_SELECT_GENRES = "ACTION_SHOW_SELECT_GENRES"
        const val ACTION_SHOW_TRACK_MENU = "ACTION_SHOW_TRACK_MENU"
        const val ACTION_SHOW_PEOPLE_MENU = "ACTION_SHOW_PEOPLE_MENU"
        const val ACTION_SHOW_ALBUM_MENU = "ACTION_SHOW_ALBUM_MENU"
        const val ACTION_SHOW_SELECTION_MENU = "ACTION_SHOW_SELECTION_MENU"
        const val ACTION_SHOW_PLAYLIST_MENU = "ACTION_SHOW_PLAYLIST_MENU"
        const val ACTION_SHOW_ADDTOPLAYLIST_MENU = "ACTION_SHOW_ADDTOPLAYLIST_MENU"
        const val ACTION_SHOW_RECOMMENDATIONS_MORE = "ACTION_SHOW_RECOMMENDATIONS_MORE"
        const val ACTION_SHOW_ABOUT_SERVICE = "ACTION_SHOW_ABOUT_SERVICE"
        const val ACTION_SHOW_FEEDBACK = "ACTION_SHOW_FEEDBACK"
        const val ACTION_SHOW_4G_BONUS = "ACTION_SHOW_4G_BONUS"
        const val ACTION_SHOW_SETTINGS = "ACTION_SHOW_SETTINGS"
    }

}
