/*
 * Turns an album, selection, playlist, author, single track, generic track list or radio list into
 * a playback request on the shared PlayerController. Each public method builds a ListInfo with an
 * id, a name for each of six languages and a type. It then passes the list, start position and
 * mode to setAndPlay. In tracks mode, setAndPlay checks Auth first and arms delay monitoring for
 * the starting item. It then hands the list info and the list to the order controller and starts
 * playback.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Locale

class PlayerHelper(private val playerController: PlayerController) {

    /**
     * Single path for every public method: it either refuses in tracks mode or replaces the order
     * controller's list and plays it.
     */
    private fun setAndPlay(list: List<IPlayable>, pos: Int, mode: PlayerMode, listInfo: ListInfo) {
        // When track playback is not allowed, it triggers Auth's follow-up action and publishes
        // NOT_AUTHORIZED. It then returns before touching the order controller, so the current
        // queue and playback are left as they were.
        if (mode == PlayerMode.tracks && !Auth.isAllowPlay()) {
            Auth.performActionForAllowPlay()
            playerController.error.value = PlayerErrorType.NOT_AUTHORIZED
            return
        } else if (mode == PlayerMode.tracks) {
            // Reads list[pos], so pos must be a valid index. An empty list or an out-of-range pos
            // throws here, but only in tracks mode; station mode never reads the element here.
            DelayMonitoringHelper.prepareToMonitor(list[pos].id)
        }
        // Describes the list being played. It is stored before the new list and mode are set, and
        // both happen before play() is called.
        playerController.orderController.setListInfo(listInfo)
        playerController.orderController.setList(list, mode, pos)
        playerController.play()
    }

    /**
     * Список композиций альбома
     */
    fun playAlbum(album: Album, tracks: List<IPlayable>, pos: Int) {
        // An album has a single name, so all six language keys map to album.name.
        setAndPlay(tracks, pos, PlayerMode.tracks,
            ListInfo(
                id = album.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to album.name,
                    Locale.Language.ENGLISH to album.name,
                    Locale.Language.RUSSIAN to album.name,
                    Locale.Language.KAZAKH to album.name,
                    Locale.Language.UZBEK to album.name,
                    Locale.Language.TAJIK to album.name
                ),
                type = ListInfo.Type.ALBUM
            )
        )
    }


    /**
     * Список композиций подборки
     */
    fun playSelection(selection: Selection, tracks: List<IPlayable>, pos: Int) {
        // UNDEFINED and ENGLISH use en_title, RUSSIAN uses title, and KAZAKH, UZBEK and TAJIK all
        // reuse kz_title.
        setAndPlay(tracks, pos, PlayerMode.tracks,
            ListInfo(
                id = selection.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to selection.en_title,
                    Locale.Language.ENGLISH to selection.en_title,
                    Locale.Language.RUSSIAN to selection.title,
                    Locale.Language.KAZAKH to selection.kz_title,
                    Locale.Language.UZBEK to selection.kz_title,
                    Locale.Language.TAJIK to selection.kz_title
                ),
                type = ListInfo.Type.SELECTION
            )
        )
    }

    /**
     * Список композиций плейлиста
     */
    fun playPlaylist(playlist: Playlist, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(tracks, pos, PlayerMode.tracks,
            ListInfo(
                id = playlist.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to playlist.title,
                    Locale.Language.ENGLISH to playlist.title,
                    Locale.Language.RUSSIAN to playlist.title,
                    Locale.Language.KAZAKH to playlist.title,
                    Locale.Language.UZBEK to playlist.title,
                    Locale.Language.TAJIK to playlist.title
                ),
                type = ListInfo.Type.PLAYLIST
            )
        )
    }

    /**
     * A list with no source entity gets id 0, the fixed "Melody Box" name and type UNKNOWN, the
     * same info that playOneTrack uses.
     */
    fun playGeneric(tracks: List<IPlayable>, pos: Int) {
        setAndPlay(tracks, pos, PlayerMode.tracks,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to "Melody Box",
                    Locale.Language.ENGLISH to "Melody Box",
                    Locale.Language.RUSSIAN to "Melody Box",
                    Locale.Language.KAZAKH to "Melody Box",
                    Locale.Language.UZBEK to "Melody Box",
                    Locale.Language.TAJIK to "Melody Box"
                ),
                type = ListInfo.Type.UNKNOWN
            )
        )
    }

    /**
     * Список трэков автора
     */
    fun playPeople(people: People, tracks: List<IPlayable>, pos: Int) {
        setAndPlay(tracks, pos, PlayerMode.tracks,
            ListInfo(
                id = people.id,
                names = mapOf(
                    Locale.Language.UNDEFINED to people.name,
                    Locale.Language.ENGLISH to people.name,
                    Locale.Language.RUSSIAN to people.name,
                    Locale.Language.KAZAKH to people.name,
                    Locale.Language.UZBEK to people.name,
                    Locale.Language.TAJIK to people.name
                ),
                type = ListInfo.Type.PEOPLE
            )
        )
    }

    fun playOneTrack(track: IPlayable) {
        // Wraps the track in a one-element list started at index 0, so the list[pos] lookup in
        // setAndPlay always finds it.
        setAndPlay(listOf(track), 0, PlayerMode.tracks,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to "Melody Box",
                    Locale.Language.ENGLISH to "Melody Box",
                    Locale.Language.RUSSIAN to "Melody Box",
                    Locale.Language.KAZAKH to "Melody Box",
                    Locale.Language.UZBEK to "Melody Box",
                    Locale.Language.TAJIK to "Melody Box"
                ),
                type = ListInfo.Type.UNKNOWN
            )
        )
    }

    fun playRadio(stations: List<IPlayable>, pos: Int) {
        // Station mode skips both the Auth gate and delay monitoring, because setAndPlay applies
        // them only to PlayerMode.tracks.
        setAndPlay(stations, pos, PlayerMode.station,
            ListInfo(
                id = 0,
                names = mapOf(
                    Locale.Language.UNDEFINED to "Melody Box",
                    Locale.Language.ENGLISH to "Melody Box",
                    Locale.Language.RUSSIAN to "Melody Box",
                    Locale.Language.KAZAKH to "Melody Box",
                    Locale.Language.UZBEK to "Melody Box",
                    Locale.Language.TAJIK to "Melody Box"
                ),
                type = ListInfo.Type.RADIO
            )
        )
    }

}
