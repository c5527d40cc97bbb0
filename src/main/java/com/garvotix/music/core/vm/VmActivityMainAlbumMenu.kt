/*
 * Backs an album's pop-up menu. Two local broadcast receivers, registered in init and removed in
 * onCleared, feed it: one stores the album carried in the intent and opens the menu, the other
 * toggles the like state of the album it carries. The action handlers hide the menu, then act on
 * that album. Likes and the download lookup use the database and API on the IO dispatcher, while
 * sharing, shuffled playback and artist navigation go to injected helpers.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainAlbumMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val downloader: Downloader
) : AndroidViewModel(app) {

    companion object {
        /**
         * Other components broadcast this action to toggle a like here, with the album in the same
         * bundle extra the menu action uses.
         */
        val ACTION_ALBUM_LIKE_CLICKED = "ACTION_ALBUM_LIKE_CLICKED"
    }

    /**
     * True opens the menu and false closes it.
     */
    val showAlbumMenu = SingleLiveEvent<Boolean>()
    val album = MutableLiveData<Album>()
    /**
     * Database and network work in likeClick and downloadMenuClick runs on this dispatcher.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Coroutines start on the main thread, so they can set LiveData values directly.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private lateinit var showAlbumMenuReceiver: BroadcastReceiver
    private lateinit var likeClickedReceiver: BroadcastReceiver

    init {
        showAlbumMenuReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "ACTION_SHOW_ALBUM_MENU" -> {
                        // The album is set before the menu opens, so observers reacting to the
                        // open event read the new album.
                        album.value =
                            intent.getBundleExtra("EXTRA_ALBUM_BUNDLE").get("EXTRA_ALBUM") as Album?
                        showAlbumMenu.value = true
                    }
                }
            }
        }

        likeClickedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when(intent.action) {
                    ACTION_ALBUM_LIKE_CLICKED -> {
                        // The broadcast album is passed explicitly, so the toggle acts on it
                        // rather than on the album the menu last showed.
                        likeClick(intent.getBundleExtra("EXTRA_ALBUM_BUNDLE").get("EXTRA_ALBUM") as Album?)
                    }
                }
            }
        }

        bm.registerReceiver(showAlbumMenuReceiver, IntentFilter().apply {
            addAction("ACTION_SHOW_ALBUM_MENU")
        })

        bm.registerReceiver(likeClickedReceiver, IntentFilter().apply {
            addAction(ACTION_ALBUM_LIKE_CLICKED)
        })
    }

    override fun onCleared() {
        bm.unregisterReceiver(showAlbumMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    fun showMenuClick() {
        showAlbumMenu.value = true
    }

    fun cancelMenuClick() {
        showAlbumMenu.value = false
    }

    fun isCurrentAlbumLiked(): Boolean {
        // With no album set, the answer is false without a database query.
        val value = album.value ?: return false
        return DB.instance().isAlbumLiked(value.id)
    }

    fun isCurrentAlbumLoaded(): Boolean {
        val value = album.value ?: return false
        val list = DB.instance().hasDownload(2, value.id)
        return list
    }

    fun likeClick(albumClicked: Album? = null): Job = uiScope.launch {
        showAlbumMenu.value = false
        // Without collection permission, the auth action runs instead and no like changes. The
        // menu still closes.
        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }

        // An explicit argument wins. With the default null, the menu's album is used, and if both
        // are null nothing happens.
        val _album = albumClicked ?: album.value

        _album?.let {
            // Toggles the like state of the album
            withContext(bgDispatcher) {
                // Checks the current state, then writes the opposite, all on the background
                // dispatcher.
                if (!DB.instance().isAlbumLiked(it.id))
                    DB.instance().likeAlbum(it)
                else
                    DB.instance().unlikeAlbum(it.id)
            }
        }
    }

    fun shareClick() {
        showAlbumMenu.value = false
        album.value?.let {
            sharer.share(it)
        }
    }

    fun shuffleClick() {
        showAlbumMenu.value = false
        // Shuffle is turned on before playback is requested, even when no album is set.
        prefs.setShuffle(true)
        album.value?.let {
            navigation.playAlbum(it.id)
        }
    }

    fun gotoartistClick() {
        showAlbumMenu.value = false
        album.value?.let {
            // An album with an empty people list leaves navigation untouched.
            if (it.peoples.isNotEmpty())
                navigation.showArtistFromPlayer(it.peoples)
        }
    }

    fun downloadMenuClick(): Job = uiScope.launch {
        showAlbumMenu.value = false
        album.value?.let { _album ->
            val albumFull = withContext(bgDispatcher) {
                // A full copy in the local database is used first. The API is called only when
                // none is stored.
                val albumDB = DB.instance().getAlbumFull(_album.id)

                if (albumDB != null) {
                    return@withContext albumDB
                }
                else {
                    // Not stored locally: load it from the API and cache it
                    val result = withContext(bgDispatcher) {
                        API.getAlbumFull(_album.id).value
                    }
                    if (result != null) {
                        // Storing the API result lets later calls find it locally.
                        DB.instance().addOrUpdateAlbum(result)
                    }
                    result
                }
            }
            // After withContext returns, this runs back on the main thread with the lookup's
            // result.
            downloader.download(albumFull)
        }
    }
}
