/*
 * Drives a people context menu from local broadcasts. One receiver stores the sent People and
 * picks which menu variant to show; another toggles a like for the People carried by its intent.
 * The go to artist, like and share actions each first set the menu to hidden, then act on the
 * People they are given or the stored one, and do nothing if there is none. Like state is read and
 * flipped on the IO dispatcher inside a main-thread coroutine. Both receivers are registered at
 * construction and unregistered in onCleared, so they live as long as the view model.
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
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPeopleMenu(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation
) : AndroidViewModel(app) {

    companion object {
        val ACTION_PEOPLE_LIKE_CLICKED = "ACTION_PEOPLE_LIKE_CLICKED"
    }

    /**
     * Observers react to each posted value, and HIDE_MENU is posted before every menu action runs.
     */
    val showPeopleMenu = MutableLiveData<PeopleMenuType>()
    val people = MutableLiveData<People>()

    private val bgDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val showPeopleMenuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_PEOPLE_MENU" -> {
                    val pp = intent.getParcelableExtra<People>("EXTRA_PEOPLE")
                    // Stored before the menu type is set, so an observer of showPeopleMenu already
                    // finds the matching People. The parcel may be null.
                    people.value = pp
                    // A missing extra counts as coming from the people fragment, because the
                    // default is true.
                    if (intent.getBooleanExtra(
                            "EXTRA_FROM_PEOPLE_FRAGMENT",
                            true
                        )
                    ) {
                        showPeopleMenu.value =
                            PeopleMenuType.SHOW_MENU_FROM_PEOPLE_FRAGMENT
                    } else {
                        showPeopleMenu.value =
                            PeopleMenuType.SHOW_MENU_FROM_PEOPLE_ITEM
                    }
                }
            }
        }
    }

    private val likeClickedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PEOPLE_LIKE_CLICKED -> {
                    val pp = intent.getParcelableExtra<People>("EXTRA_PEOPLE")
                    // Passes the broadcast People straight through, so the like applies to it
                    // rather than to the People stored for the menu.
                    likeClick(pp)
                }
            }
        }
    }

    init {
        bm.registerReceiver(
            showPeopleMenuReceiver,
            IntentFilter().apply { addAction("ACTION_SHOW_PEOPLE_MENU") })
        bm.registerReceiver(
            likeClickedReceiver,
            IntentFilter().apply { addAction(ACTION_PEOPLE_LIKE_CLICKED) })
    }

    override fun onCleared() {
        bm.unregisterReceiver(showPeopleMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    fun goToArtist() {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        people.value?.let { navigation.showPeople(it) }
    }

    fun isCurrentPeopleLiked(): Boolean {
        // Reads the database on the calling thread, and returns false when no People is stored.
        return people.value?.let { DB.instance().isPeopleLiked(it.id) } ?: false
    }

    fun likeClick(likedPeople: People? = null) = uiScope.launch {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        // If collection is not allowed, the auth action runs instead and nothing is toggled,
        // though the menu has already been hidden.
        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }
        // An explicit argument wins over the stored People. With neither, nothing happens.
        val likedPeople1 = likedPeople ?: people.value
        if (likedPeople1 != null) {
            withContext(bgDispatcher) {
                // The check and the write run in one IO block, so a liked People becomes unliked
                // and an unliked one becomes liked.
                if (!DB.instance().isPeopleLiked(likedPeople1.id)) {
                    DB.instance().likePeople(likedPeople1)
                } else {
                    DB.instance().unlikePeople(likedPeople1.id)
                }
            }
        }
    }

    fun shareClick() {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        people.value?.let { sharer.share(it) }
    }

    enum class PeopleMenuType {
        HIDE_MENU,
        SHOW_MENU_FROM_PEOPLE_FRAGMENT,
        SHOW_MENU_FROM_PEOPLE_ITEM
    }
}
