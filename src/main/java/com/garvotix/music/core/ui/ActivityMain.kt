/*
 * Hosts the main screen and routes every request to it. LiveData from the view models drives the
 * tab screen, the player bar, the banners and the bottom-sheet menus, while local broadcasts and
 * launch intents open pages on top. A tab screen replaces the container as the root of the back
 * stack; showFragment adds pages over it; and menu tracks the one open sheet. restoredScreen,
 * navigationFromCode and intentToHandle carry state between lifecycle callbacks: the first stops
 * restored fragments from being rebuilt, the second stops tab changes made from code from
 * re-entering the listener, and the third holds intents until onResume.
 */
package com.garvotix.music.core.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.album.ui.FragmentAlbum
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.bonus.ui.ActivityGetBonus
import com.garvotix.music.catalog.ui.FragmentCatalog
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.ApiResultCode
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.IShare
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMain
import com.garvotix.music.core.vm.VmActivityMainAddToPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu
import com.garvotix.music.core.vm.VmActivityMainSubStatus
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.fcm.FcmListenerService
import com.garvotix.music.mymusic.ui.FragmentMyMusic
import com.garvotix.music.mymusic.ui.FragmentMyMusicMore
import com.garvotix.music.onboarding.ui.ActivityOnboarding
import com.garvotix.music.people.ui.FragmentPeople
import com.garvotix.music.people.ui.FragmentPeopleSelections
import com.garvotix.music.people.ui.FragmentPeopleTracks
import com.garvotix.music.playlist.ui.FragmentPlaylist
import com.garvotix.music.profile.ui.FragmentAbout
import com.garvotix.music.profile.ui.FragmentFeedback
import com.garvotix.music.profile.ui.FragmentUserProfile
import com.garvotix.music.recommendations.ui.ActivitySelectGenres
import com.garvotix.music.recommendations.ui.FragmentRecommendations
import com.garvotix.music.recommendations.ui.FragmentRecommendationsMore
import com.garvotix.music.search.ui.FragmentSearchMore
import com.garvotix.music.search.ui.FragmentSuggest
import com.garvotix.music.selection.ui.FragmentSelection

import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The main screen: the tab screens in fragment_container, the bottom navigation, the player, the
 * bottom-sheet menus, and every screen that the app's navigation broadcasts ask for. The view models
 * below are scoped to this activity; the fragments reach them through sharedViewModel.
 */
class ActivityMain : ActivityAppCompatBase() {

    /**
     * Koin's viewModel() delegates are lazy: each view model is built on first access and kept
     * across recreation of this activity.
     */
    private val vmActivityMain: VmActivityMain by viewModel()
    private val vmPlayer: VmActivityMainPlayer by viewModel()
    private val vmNoInternet: VmNoInternet by viewModel()
    private val vmSubStatus: VmActivityMainSubStatus by viewModel()
    private val vmTrackMenu: VmActivityMainTrackMenu by viewModel()
    private val vmAlbumMenu: VmActivityMainAlbumMenu by viewModel()
    private val vmSelectionMenu: VmActivityMainSelectionMenu by viewModel()
    private val vmPeopleMenu: VmActivityMainPeopleMenu by viewModel()
    private val vmPlaylistMenu: VmActivityMainPlaylistMenu by viewModel()
    private val vmAddToPlaylistMenu: VmActivityMainAddToPlaylistMenu by viewModel()
    private val prefs: Prefs by inject()
    /**
     * The same instance registers receiver in onCreate and unregisters it in onDestroy.
     */
    private val bm: LocalBroadcastManager by inject()

    /** The one bottom sheet or picker on screen, so a new menu replaces the old one. */
    private var menu: DialogFragment? = null
    /** The tab screen on display when the activity was recreated; its fragments are restored already. */
    private var restoredScreen: String? = null
    /** Set while the selected tab is changed from code, so the tab listener opens nothing. */
    private var navigationFromCode = false
    /**
     * Holds the launch intent or a new intent until the next onResume handles it; null once
     * handled.
     */
    private var intentToHandle: Intent? = null

    /**
     * Lazy: the first access, from the currentScreen observer, adds a centred ProgressBar to
     * fragment_container; later accesses only change its visibility.
     */
    private val splashView by lazy {
        ProgressBar(this).also {
            fragment_container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the inflated views take its attributes. Any
        // theme value other than light, null included, gives the dark theme.
        if (prefs.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        } else {
            setTheme(R.style.AppTheme_Dark)
        }
        setContentView(R.layout.activity_main)

        // Created now, not on first use: their receivers live inside them, so a broadcast sent
        // before a view model exists would be lost.
        listOf(vmActivityMain, vmPlayer, vmNoInternet, vmSubStatus, vmTrackMenu, vmAlbumMenu,
            vmSelectionMenu, vmPeopleMenu, vmPlaylistMenu, vmAddToPlaylistMenu)

        // Null on a fresh start. After recreation it holds the screen name saved in
        // onSaveInstanceState, which observeMenus reads and the currentScreen observer clears.
        restoredScreen = savedInstanceState?.getString("screen")
        // Only a fresh start takes over the launch intent. After recreation, whatever it opened is
        // already back through the fragment manager, so handling it again would stack a second
        // copy.
        if (savedInstanceState == null) intentToHandle = intent

        // Taps and code both land here. While selectNavigationItem holds navigationFromCode, the
        // selection changes but nothing is opened.
        navigation.setOnItemSelectedListener {
            if (!navigationFromCode) when (it.itemId) {
                R.id.nav_search -> {
                    // selectedItemId still names the previous tab here, because the listener runs
                    // before the selection changes. This records where the search was entered
                    // from.
                    vmActivityMain.navigationItemIdBeforeSearch = navigation.selectedItemId
                    showFragment(FragmentSuggest.newInstance())
                }
                else -> {
                    // A search on the back stack sends ACTION_SEARCH_ON_BACK_PRESSED when the tab
                    // switch removes it; the tab it then goes back to is this one.
                    vmActivityMain.navigationItemIdBeforeSearch = it.itemId
                    // Any other id, nav_recommendations included, maps to RECOMMENDATIONS. The
                    // view model then emits currentScreen, and that observer places the tab
                    // screen.
                    vmActivityMain.onNavigation(when (it.itemId) {
                        R.id.nav_catalog -> VmActivityMain.Screen.CATALOG
                        R.id.nav_my_music -> VmActivityMain.Screen.MY_MUSIC
                        else -> VmActivityMain.Screen.RECOMMENDATIONS
                    })
                }
            }
            // Returning true keeps the item selected in every case, including changes made from
            // code.
            true
        }

        // Order matters: observeMenus reads restoredScreen, which the currentScreen observer
        // clears. Observers bound to this activity first fire at onStart, so the value read here
        // in onCreate is still the saved one.
        observeActivityMain()
        observePlayer()
        observeMenus()

        // OFFLINE_MODE and NO_INTERNET show the label with their own text. Any other value, null
        // included, hides it. The player gets the same text, or null.
        vmNoInternet.internetMode.observe(this, Observer {
            val text = when (it) {
                VmNoInternet.ConnectionMode.OFFLINE_MODE -> getString(R.string.label_offline_mode)
                VmNoInternet.ConnectionMode.NO_INTERNET -> getString(R.string.label_no_internet)
                else -> null
            }
            label_offline_mode.visibility = if (text == null) View.GONE else View.VISIBLE
            text?.let { label_offline_mode_text.text = it }
            player_view.setOfflineMode(text)
        })

        // Any other value hides the banner and leaves its last type as it was.
        vmSubStatus.showSubPaused.observe(this, Observer {
            when (it) {
                VmActivityMainSubStatus.SubStateScreen.PAUSED -> sub_stopped.setType(ViewSubStopped.Type.PAUSED)
                VmActivityMainSubStatus.SubStateScreen.STOPPED -> sub_stopped.setType(ViewSubStopped.Type.STOPPED)
                else -> {}
            }
            sub_stopped.visibility = if (it == VmActivityMainSubStatus.SubStateScreen.PAUSED
                || it == VmActivityMainSubStatus.SubStateScreen.STOPPED) View.VISIBLE else View.GONE
        })
        // The banner only reports clicks; the view model decides what to show next through
        // showSubPaused.
        sub_stopped.closeClicked = { vmSubStatus.closeClick() }
        sub_stopped.buttonClicked = { vmSubStatus.checkClick() }

        // Registered here and removed in onDestroy, so navigation broadcasts are handled even
        // while the activity is stopped. For that reason every fragment commit here allows state
        // loss.
        bm.registerReceiver(receiver, IntentFilter().apply {
            listOf(Navigation.ACTION_SHOW_SETTINGS, Navigation.ACTION_SHOW_SELECTION, Navigation.ACTION_SHOW_ALBUM,
                Navigation.ACTION_SHOW_PLAYLIST, Navigation.ACTION_SHOW_PEOPLE, Navigation.ACTION_SHOW_ARTIST_FROM_PLAYER,
                Navigation.ACTION_SHOW_PEOPLE_TRACKS, Navigation.ACTION_SHOW_PEOPLE_SELECTIONS, Navigation.ACTION_SHOW_SEARCH,
                Navigation.ACTION_SHOW_SEARCH_MORE, Navigation.ACTION_SHOW_MY_MUSIC_MORE,
                Navigation.ACTION_SHOW_RECOMMENDATIONS_MORE, Navigation.ACTION_SHOW_ABOUT_SERVICE,
                Navigation.ACTION_SHOW_FEEDBACK, Sharer.ACTION_SHARE, NetworkUtils.ACTION_SCROLL).forEach { addAction(it) }
        })
        // In-app update: offered once in a dialog; its download and install come back through the snackbar and onActivityResult.
        AppUpdater.checkUpdate(true, this)
    }

    private fun observeActivityMain() {
        // One-off activity starts; null or any other value starts nothing.
        vmActivityMain.startActivity.observe(this, Observer {
            when (it) {
                VmActivityMain.ActivityToShow.AUTH -> startActivity(Intent(this, ActivityAuth::class.java))
                VmActivityMain.ActivityToShow.ONBOARDING -> startActivity(Intent(this, ActivityOnboarding::class.java))
                VmActivityMain.ActivityToShow.SELECT_GENRES -> startActivity(Intent(this, ActivitySelectGenres::class.java))
                VmActivityMain.ActivityToShow.BONUS -> startActivity(Intent(this, ActivityGetBonus::class.java))
                else -> {}
            }
        })

        // Null values, before any screen is known, are ignored.
        vmActivityMain.currentScreen.observe(this, Observer { screen ->
            screen ?: return@Observer
            // The spinner shows only for SPLASH and is hidden for every other screen.
            splashView.visibility = if (screen == VmActivityMain.Screen.SPLASH) View.VISIBLE else View.GONE
            // The tab follows the screen through selectNavigationItem, so the listener does not
            // call onNavigation again and re-emit the same screen.
            when (screen) {
                VmActivityMain.Screen.CATALOG -> R.id.nav_catalog
                VmActivityMain.Screen.RECOMMENDATIONS -> R.id.nav_recommendations
                VmActivityMain.Screen.MY_MUSIC -> R.id.nav_my_music
                else -> null
            }?.let { selectNavigationItem(it) }
            // After recreation the fragment manager has put back what was on screen, the back stack
            // included, so the same screen is not opened again.
            val restored = screen.name == restoredScreen
            // Cleared after the first emission, so only that one is skipped. If CATALOG was saved,
            // the first CATALOG is skipped and a later CATALOG or MY_MUSIC is placed normally.
            restoredScreen = null
            if (restored) return@Observer
            // SPLASH, and any screen without a fragment here, returns and leaves the container as
            // it is.
            val fragment = when (screen) {
                VmActivityMain.Screen.NO_INTERNET -> FragmentNoInternet.newInstance()
                VmActivityMain.Screen.CATALOG -> FragmentCatalog.newInstance()
                VmActivityMain.Screen.RECOMMENDATIONS -> FragmentRecommendations.newInstance()
                VmActivityMain.Screen.MY_MUSIC -> FragmentMyMusic.newInstance()
                else -> return@Observer
            }
            // Clearing the whole back stack means pages opened over the previous tab do not come
            // back on back. The tab screen is replaced without being added to the back stack, so
            // it stays the root.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        })

        // Restores the tab selected before search without calling onNavigation, so the screen
        // under the popped search is kept.
        vmActivityMain.searchOnBackPressed.observe(this, Observer {
            selectNavigationItem(vmActivityMain.navigationItemIdBeforeSearch)
        })
    }

    private fun observePlayer() {
        // One observer serves both sources and reads the current value of each. Whichever changes
        // first, the bar is drawn only once both a playable and a non-empty list exist.
        val updatePlayer = Observer<Any?> {
            val list = vmPlayer.currentPlaylist.value
            val playable = vmPlayer.currentPlayable.value
            // ViewPlayer.updateData needs a non-empty list.
            if (list.isNullOrEmpty() || playable == null) {
                player_view.visibility = View.GONE
            } else {
                player_view.visibility = View.VISIBLE
                player_view.updateData(list, playable)
                // The liked state comes from the view model, not from the playable, and is set
                // again on every redraw.
                player_view.setLiked(vmPlayer.isCurrentTrackLiked())
            }
            // The offline label sits above the player bar while the player is shown.
            (label_offline_mode.layoutParams as ConstraintLayout.LayoutParams).bottomMargin =
                if (player_view.visibility == View.VISIBLE) Dimens.dpToPx(this, 50) else 0
            // The margin is changed on the existing params object, so a layout pass has to be
            // requested.
            label_offline_mode.requestLayout()
        }
        vmPlayer.currentPlaylist.observe(this, updatePlayer)
        vmPlayer.currentPlayable.observe(this, updatePlayer)
        // Null values are skipped and the view keeps its last state.
        vmPlayer.currentPlaylistInfo.observe(this, Observer { it?.let { player_view.updatePlaylistInfo(it) } })
        vmPlayer.currentShuffleMode.observe(this, Observer { it?.let { player_view.setShuffleMode(it) } })
        vmPlayer.currentRepeatMode.observe(this, Observer { it?.let { player_view.setRepeatMode(it) } })
        vmPlayer.currentProgress.observe(this, Observer { it?.let { player_view.setProgress(it) } })
        vmPlayer.playingState.observe(this, Observer { it?.let { player_view.setIsPlaying(it) } })
        // updateLike is only a signal: its value is ignored and the liked state is read from the
        // view model.
        vmPlayer.updateLike.observe(this, Observer { player_view.setLiked(vmPlayer.isCurrentTrackLiked()) })
        vmPlayer.updateLyrics.observe(this, Observer { player_view.updateLyrics(it) })
        // True shows the player menu through showMenu, replacing any other menu. False or null
        // dismisses whatever menu is open, even one another view model opened.
        vmPlayer.showPlayerMenu.observe(this, Observer {
            if (it == true) showMenu(BottomMenuFragment(BottomMenuFragment.Item.PLAYER)) else hideMenu()
        })
        vmPlayer.deleteTrackFromPlaylistResultCode.observe(this, Observer {
            // Setting the value to null below delivers null here again, and that call returns
            // without a toast.
            it ?: return@Observer
            toast(if (it == ApiResultCode.SUCCESS) R.string.main_track_removed else R.string.main_track_not_removed)
            // Cleared, so a recreated activity does not show the toast again.
            vmPlayer.deleteTrackFromPlaylistResultCode.value = null
        })

        // The view only reports gestures. For the four navigation buttons, analytics is logged
        // before the view model call.
        with(player_view) {
            positionClicked = { position, state -> vmPlayer.positionClick(position, state) }
            menuClicked = { vmPlayer.showMenuClick() }
            backClicked = { Analytics.Player.playerPrevButton(); vmPlayer.backClick() }
            forwardClicked = { Analytics.Player.playerNextButton(); vmPlayer.forwardClick() }
            shuffleClicked = { Analytics.Player.playerShuffle(); vmPlayer.shuffleClick() }
            repeatClicked = { Analytics.Player.playerRepeat(); vmPlayer.repeatClick() }
            likeClicked = { vmPlayer.likeClick() }
            downloadClicked = { vmPlayer.removeOrDownloadClick() }
            playPauseClicked = { vmPlayer.playOrPauseClick(it) }
            trackClicked = { vmPlayer.trackClick(it) }
            stationClicked = { vmPlayer.stationClick(it) }
            seekListener = { vmPlayer.seek(it) }
            showLyricsClicked = { vmPlayer.showLyricsClick() }
            // The navigation slides down as the player grows: 0 is the small player, 1 the large.
            hideNavigationCallback = { navigation.translationY = navigation.height * it }
        }
    }

    private fun observeMenus() {
        // COMMON and PLAYLIST open the track menu, told which kind of list it came from. Any other
        // value, null included, dismisses the current menu.
        vmTrackMenu.showTrackMenu.observe(this, Observer {
            if (it == TrackHolderParentType.COMMON || it == TrackHolderParentType.PLAYLIST)
                showMenu(BottomMenuFragment(BottomMenuFragment.Item.TRACK).apply { setTrackParentType(it) })
            else hideMenu()
        })
        vmAlbumMenu.showAlbumMenu.observe(this, Observer {
            if (it == true) showMenu(BottomMenuFragment(BottomMenuFragment.Item.ALBUM)) else hideMenu()
        })
        vmSelectionMenu.showSelectionMenu.observe(this, Observer {
            if (it == true) showMenu(BottomMenuFragment(BottomMenuFragment.Item.SELECTION)) else hideMenu()
        })
        // A plain LiveData: after recreation it would hand back the last request, so that one is skipped.
        var peopleMenuRestored = restoredScreen != null && vmPeopleMenu.showPeopleMenu.value != null
        vmPeopleMenu.showPeopleMenu.observe(this, Observer {
            // The flag is used up on the first delivery, which is the stale value replayed at
            // onStart after recreation; later values are handled normally.
            if (peopleMenuRestored) {
                peopleMenuRestored = false
            } else if (it == VmActivityMainPeopleMenu.PeopleMenuType.SHOW_MENU_FROM_PEOPLE_FRAGMENT
                || it == VmActivityMainPeopleMenu.PeopleMenuType.SHOW_MENU_FROM_PEOPLE_ITEM) {
                showMenu(BottomMenuFragment(BottomMenuFragment.Item.PEOPLE).apply { setPeopleMenuType(it) })
            } else hideMenu()
        })
        vmPlaylistMenu.showPlaylistMenu.observe(this, Observer {
            if (it == true) showMenu(BottomMenuFragment(BottomMenuFragment.Item.PLAYLIST)) else hideMenu()
        })
        // The playlist picker is a dialog, but it also goes through showMenu, so it replaces any
        // open bottom sheet.
        vmAddToPlaylistMenu.showAddToPlaylistMenu.observe(this, Observer {
            if (it == true) showMenu(DialogAddToPlaylist()) else hideMenu()
        })

        // Every delivery shows a toast. Codes other than SUCCESS and PLAYLIST_ALREADY_EXISTS, null
        // included, show the failure text.
        vmAddToPlaylistMenu.addTrackToPlaylistResult.observe(this, Observer {
            toast(when (it) {
                ApiResultCode.SUCCESS -> R.string.main_added_to_playlist
                ApiResultCode.PLAYLIST_ALREADY_EXISTS -> R.string.main_playlist_exists
                else -> R.string.main_not_added_to_playlist
            })
        })
        // Only a success can close a page. The check looks at the fragment currently in the
        // container, so a deletion made while another page is on top leaves that page open.
        vmPlaylistMenu.deletePlaylistResult.observe(this, Observer {
            if (it == ApiResultCode.SUCCESS) {
                toast(R.string.main_playlist_deleted)
                // The page of the deleted playlist is left.
                if (supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentPlaylist) onBackPressed()
            } else toast(R.string.main_playlist_not_deleted)
        })
        vmPlaylistMenu.renamePlaylistResult.observe(this, Observer {
            // The view model's message is read on every delivery, but it is shown only when the
            // code is not SUCCESS and the message is not empty.
            val message = vmPlaylistMenu.renameResultMessage()
            when {
                it == ApiResultCode.SUCCESS -> toast(R.string.main_playlist_renamed)
                message.isNotEmpty() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                else -> toast(R.string.main_playlist_not_renamed)
            }
        })
        // Any code other than SUCCESS, null included, shows the not-removed text.
        vmTrackMenu.deleteTrackFromPlaylistResultCode.observe(this, Observer {
            toast(if (it == ApiResultCode.SUCCESS) R.string.main_track_removed else R.string.main_track_not_removed)
        })
    }

    /**
     * Only the actions listed in onCreate's filter arrive here. Each one opens a page, a dialog or
     * a share, or animates the offline label.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Navigation.ACTION_SHOW_SETTINGS ->
                    // BottomMenuFragment finds the profile on top by this tag.
                    showFragment(FragmentUserProfile.newInstance(), FragmentUserProfile::class.java.name)
                // The id comes from the parcelled Selection when present, otherwise from the id
                // extra; with neither, 0 is passed.
                Navigation.ACTION_SHOW_SELECTION -> showFragment(FragmentSelection.newInstance(
                    intent.getParcelableExtra<Selection>(Navigation.EXTRA_SELECTION)?.id
                        ?: intent.getIntExtra(Navigation.EXTRA_SELECTION_ID, 0)))
                // Albums follow the same rule, and the track id is -1 when it is absent.
                Navigation.ACTION_SHOW_ALBUM -> showFragment(FragmentAlbum.newInstance(
                    intent.getParcelableExtra<Album>(Navigation.EXTRA_ALBUM)?.id
                        ?: intent.getIntExtra(Navigation.EXTRA_ALBUM_ID, 0),
                    intent.getIntExtra(Navigation.EXTRA_TRACK_ID, -1)))
                // Without the parcelled playlist nothing opens; the people case below works the
                // same way.
                Navigation.ACTION_SHOW_PLAYLIST -> intent.getParcelableExtra<Playlist>(Navigation.EXTRA_PLAYLIST)?.let {
                    showFragment(FragmentPlaylist.newInstance(it.id))
                }
                Navigation.ACTION_SHOW_PEOPLE -> intent.getParcelableExtra<People>(Navigation.EXTRA_PEOPLE)?.let {
                    showFragment(FragmentPeople.newInstance(it.id))
                }
                // An empty list does nothing. Several artists open the picker on the player. A
                // single artist closes the picker, collapses the player and opens that artist's
                // page.
                Navigation.ACTION_SHOW_ARTIST_FROM_PLAYER -> {
                    val artists = intent.getParcelableArrayListExtra<People>(Navigation.EXTRA_ARTISTS_LIST) ?: return
                    if (artists.size > 1) {
                        player_view.showSelectArtistDialog(artists)
                    } else if (artists.size == 1) {
                        player_view.hideArtistDialog()
                        player_view.collapse()
                        showFragment(FragmentPeople.newInstance(artists[0].id))
                    }
                }
                // The people id defaults to 0, and the track list to empty, when the extras are
                // missing.
                Navigation.ACTION_SHOW_PEOPLE_TRACKS -> showFragment(FragmentPeopleTracks.newInstance(
                    intent.getIntExtra(Navigation.EXTRA_PEOPLE_ID, 0),
                    intent.getParcelableArrayListExtra<Track>(Navigation.EXTRA_PEOPLE_TRACKS) ?: arrayListOf()))
                Navigation.ACTION_SHOW_PEOPLE_SELECTIONS -> showFragment(FragmentPeopleSelections.newInstance(
                    intent.getParcelableArrayListExtra<Selection>(Navigation.EXTRA_PEOPLE_SELECTIONS) ?: arrayListOf()))
                Navigation.ACTION_SHOW_SEARCH -> showSearch()
                // The content type arrives as a Serializable DataType extra.
                Navigation.ACTION_SHOW_SEARCH_MORE -> showFragment(FragmentSearchMore.newInstance(
                    intent.getSerializableExtra(Navigation.EXTRA_SEARCH_MORE_CONTENT_TYPE) as DataType))
                Navigation.ACTION_SHOW_MY_MUSIC_MORE -> showFragment(FragmentMyMusicMore.newInstance())
                Navigation.ACTION_SHOW_RECOMMENDATIONS_MORE -> showFragment(FragmentRecommendationsMore.newInstance())
                Navigation.ACTION_SHOW_ABOUT_SERVICE -> showFragment(FragmentAbout.newInstance())
                Navigation.ACTION_SHOW_FEEDBACK -> showFragment(FragmentFeedback.newInstance())
                Sharer.ACTION_SHARE -> {
                    // Content that is not an IShare ends the handling without a chooser.
                    val content = intent.getParcelableExtra<Parcelable>(Sharer.DATA_SHARE_CONTENT) as? IShare ?: return
                    // Null parts are dropped before joining. A Station, whose sharing text is
                    // null, shares only its link; when both parts exist, the text comes first and
                    // the link follows on a new line.
                    val text = listOfNotNull(content.sharingText, content.shareLink).joinToString("\n")
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }, getString(R.string.share)))
                    // Logged as soon as the chooser starts, before the user picks a target.
                    Analytics.Functional.shareCompleted()
                }
                NetworkUtils.ACTION_SCROLL -> {
                    // Scrolling down folds the offline label to a thin strip at its bottom edge;
                    // scrolling up unfolds it.
                    val fold = intent.getIntExtra(NetworkUtils.EXTRA_SCROLL_Y, 0) > 0
                    // With the default centre pivot, scaleY 0.2 leaves a strip 0.4 of the height
                    // below the top, and the translation moves it down by that much. For a 50 px
                    // label, a 10 px strip ends on the original bottom edge.
                    label_offline_mode.animate().scaleY(if (fold) 0.2f else 1f)
                        .translationY(if (fold) label_offline_mode.height * 0.4f else 0f)
                    label_offline_mode_text.animate().alpha(if (fold) 0f else 1f)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stored rather than handled: onResume follows and handles it once the activity is in
        // front.
        intentToHandle = intent
    }

    override fun onResume() {
        super.onResume()
        vmActivityMain.resume()
        vmNoInternet.resume()
        // Handled after the tab screen was placed in onStart, so a page opened here stays on top.
        intentToHandle?.let { handleIntent(it) }
        // Cleared so that later resumes do not open the same page again.
        intentToHandle = null
    }

    private fun handleIntent(intent: Intent) {
        // Other actions, the launcher's included, are ignored. For the player notification, post
        // delays toLarge until the view has been through its pending layout.
        when (intent.action) {
            "ACTION_START_FROM_PLAYER_NOTIFICATION" ->
                if (intent.getBooleanExtra("EXTRA_SHOW_PLAYER_LARGE", false)) player_view.post { player_view.toLarge() }
            "ACTION_START_FROM_FIREBASE_NOTIFICATION" -> {
                // The push id is reported only when the intent carries one.
                intent.getStringExtra(FcmListenerService.EXTRA_PUSHID)?.let { vmActivityMain.notificationOpened(it) }
                Analytics.Notification.open()
                // trackId is 0 when absent and is passed on unchanged.
                val trackId = intent.getIntExtra(FcmListenerService.EXTRA_TRACK_ID, 0)
                // A selection id wins over an album id. With neither, only the report and the
                // analytics event happen.
                if (intent.hasExtra(FcmListenerService.EXTRA_SELECTION_ID))
                    showFragment(FragmentSelection.newInstance(intent.getIntExtra(FcmListenerService.EXTRA_SELECTION_ID, 0), trackId))
                else if (intent.hasExtra(FcmListenerService.EXTRA_ALBUM_ID))
                    showFragment(FragmentAlbum.newInstance(intent.getIntExtra(FcmListenerService.EXTRA_ALBUM_ID, 0), trackId))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This name is what the currentScreen observer and observeMenus compare against after
        // recreation.
        outState.putString("screen", vmActivityMain.currentScreen.value?.name ?: "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 3 is the request code of AppUpdater's flexible update flow.
        if (requestCode == 3 && resultCode == RESULT_OK) AppUpdater.showUpdateStartedToast()
    }

    /** The large player steps back first (track list, then full player); then the back stack. */
    override fun onBackPressed() {
        if (!player_view.handleBackButton()) super.onBackPressed()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; after this no navigation broadcast reaches the
        // activity.
        bm.unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun showFragment(fragment: Fragment, tag: String? = null) {
        // Pages go on the back stack so that back returns to what was under them. Committing with
        // state loss keeps calls from the receiver working after onSaveInstanceState.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /** Selecting the search tab opens the search (in the tab listener), as a tap on it does. */
    private fun showSearch() {
        // When search is already selected, setting the same item again is not relied on, and the
        // search page is opened directly instead.
        if (navigation.selectedItemId != R.id.nav_search) navigation.selectedItemId = R.id.nav_search
        else showFragment(FragmentSuggest.newInstance())
    }

    private fun selectNavigationItem(id: Int) {
        // The flag is true only for the synchronous listener call made while the selection
        // changes.
        navigationFromCode = true
        navigation.selectedItemId = id
        navigationFromCode = false
    }

    private fun showMenu(fragment: DialogFragment) {
        // Any open menu is dismissed first, so at most one is on screen; all of them share one
        // fragment tag.
        hideMenu()
        menu = fragment
        fragment.show(supportFragmentManager, "menu")
    }

    private fun hideMenu() {
        // Dismisses with state loss allowed, so observers can close a menu even after the state
        // has been saved.
        menu?.dismissAllowingStateLoss()
        menu = null
    }

    /**
     * Takes a string resource id and shows it briefly.
     */
    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
