/*
 * Drives the action menu for one music selection: a local broadcast supplies the selection and
 * opens the menu, and the menu's taps become play-with-shuffle, download, share and like-toggle
 * requests. The receivers are registered in init and must be unregistered in onCleared. Every
 * action except showMenuClick posts false to showSelectionMenu before doing its work, so the menu
 * closes before the action runs. A like can also arrive by broadcast with its own selection, which
 * takes priority over the one held in `selection`.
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
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainSelectionMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation,
    val downloader: Downloader,
) : AndroidViewModel(app) {

    // region Variables

    companion object {
        /**
         * Public so senders can build the broadcast that toggles a like on the selection inside
         * the intent's bundle, without opening the menu.
         */
        val ACTION_SELECTION_LIKE_CLICKED = "ACTION_SELECTION_LIKE_CLICKED"
    }

    /**
     * One-shot event: true opens the menu, false closes it.
     */
    val showSelectionMenu = SingleLiveEvent<Boolean>()
    /**
     * Set only by the show-menu broadcast, so it stays null until the first one arrives, and most
     * actions then do nothing.
     */
    val selection = MutableLiveData<Selection>()

    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Main scope, so likeClick can set LiveData values directly before and after its background
     * step.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val showSelectionMenuReceiver: BroadcastReceiver
    private val likeClickedReceiver: BroadcastReceiver

    // endregion


    // region Constructor

    init {
        showSelectionMenuReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "ACTION_SHOW_SELECTION_MENU") {
                    val extras = intent.getBundleExtra("EXTRA_SELECTION_BUNDLE")!!
                    // The selection is stored before the open flag is posted, so observers
                    // reacting to the open event already read the new selection.
                    selection.value = extras.get("EXTRA_SELECTION") as Selection?
                    showSelectionMenu.setValue(true)
                }
            }
        }
        likeClickedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ACTION_SELECTION_LIKE_CLICKED) {
                    val extras = intent.getBundleExtra("EXTRA_SELECTION_BUNDLE")!!
                    // This local shadows the field and is passed on, so the liked item may differ
                    // from the menu's selection, and the field is left unchanged.
                    val selection = extras.get("EXTRA_SELECTION") as Selection?
                    likeClick(selection)
                }
            }
        }

        // A separate filter per action, so each receiver hears only its own action.
        var ifilter = IntentFilter()
        ifilter.addAction("ACTION_SHOW_SELECTION_MENU")
        this.bm.registerReceiver(showSelectionMenuReceiver, ifilter)

        ifilter = IntentFilter()
        ifilter.addAction(ACTION_SELECTION_LIKE_CLICKED)
        this.bm.registerReceiver(likeClickedReceiver, ifilter)
    }

    /**
     * Unregistering releases the receivers that LocalBroadcastManager still holds after the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        bm.unregisterReceiver(showSelectionMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    // endregion


    // region Behaviour

    fun shuffleClick() {
        showSelectionMenu.value = false
        // The shuffle flag is stored even when there is no selection to play.
        prefs.shuffle = true
        this.selection.value?.let {
            navigation.playSelection(it)
        }
    }

    fun showMenuClick() {
        showSelectionMenu.value = true
    }

    fun downloadClick() {
        showSelectionMenu.value = false
        // The current value is passed as is, including null.
        downloader.download(selection.value)
    }

    fun isCurrentSelectionLiked(): Boolean {
        return selection.value?.let {
            // Runs the database query on the calling thread and returns false when nothing is
            // selected.
            DB.instance().isSelectionLiked(it.id)
        } ?: false
    }

    fun isCurrentSelectionLoaded(): Boolean {
        return selection.value?.let {
            DB.instance().hasDownload(4, it.id)
        } ?: false
    }

    /**
     * Returns the launched Job. An explicit argument from the like broadcast wins over the current
     * field.
     */
    fun likeClick(likedSelection: Selection? = null) = uiScope.launch {
        showSelectionMenu.value = false
        val selection = likedSelection ?: this@VmActivityMainSelectionMenu.selection.value

        // The collection check comes before the null check, so a user without permission is sent
        // to the auth flow even with nothing selected.
        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }

        selection?.let {
            // A read-then-write toggle on the IO dispatcher: a liked selection is unliked by id,
            // and otherwise the whole entity is stored as liked.
            withContext(bgDispatcher) {
                if (!DB.instance().isSelectionLiked(it.id)) {
                    DB.instance().likeSelection(it)
                } else {
                    DB.instance().unlikeSelection(it.id)
                }
            }
        }
    }

    fun shareClick() {
        // The menu is hidden even when there is nothing to share.
        showSelectionMenu.value = false
        selection.value?.let {
            sharer.share(it)
        }
    }

    // endregion
}
