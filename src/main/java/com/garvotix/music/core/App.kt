package com.garvotix.music.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.album.vm.VmFragmentAlbum
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.catalog.vm.VmFragmentCatalog
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.NotificationController
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.ThemeUtils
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
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic
import com.garvotix.music.people.vm.VmFragmentPeople
import com.garvotix.music.people.vm.VmFragmentPeopleTracks
import com.garvotix.music.playlist.vm.VmFragmentPlaylist
import com.garvotix.music.profile.vm.VmActivityUserProfile
import com.garvotix.music.profile.vm.VmFragmentAbout
import com.garvotix.music.profile.vm.VmFragmentFeedback
import com.garvotix.music.recommendations.vm.VmActivitySelectGenres
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import com.garvotix.music.search.vm.VmFragmentSearch
import com.garvotix.music.selection.vm.VmFragmentSelection
import com.garvotix.music.splash.vm.VmActivitySplash
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

/**
 * The module is only declared here; it has no effect until it is passed to Koin with
 * androidContext set, which androidContext() calls below require.
 */
class App : Application()
{
	private lateinit var localizedResources: Resources
	
	/**
	 * Factories build a new instance on every injection, so no view model state is shared between
	 * screens; singles are created once, on first request, and kept for the life of the app.
	 */
	val appModule = module {
		//VMs
		factory { VmActivityMain(this@App, get()) }
		factory { VmActivityMainPlayer(this@App, get()) }
		factory { VmActivityMainTrackMenu(get()) }
		factory { VmActivityMainAlbumMenu(get()) }
		factory { VmActivityMainSelectionMenu(get()) }
		factory { VmActivityMainPeopleMenu(get()) }
		factory { VmActivityMainPlaylistMenu(get()) }
		factory { VmActivityMainAddToPlaylistMenu(get()) }
		factory { VmNoInternet(get()) }
		factory { VmActivityMainSubStatus(get()) }
		factory { VmActivitySelectGenres(this@App, get()) }
		factory { VmFragmentRecommendations(this@App, get()) }
		factory { VmFragmentCatalog(this@App, get()) }
		factory { VmAuth(this@App, get()) }
		factory { VmFragmentAlbum(this@App, get()) }
		factory { VmFragmentSelection(this@App, get()) }
		factory { VmFragmentPlaylist(this@App, get()) }
		factory { VmActivityUserProfile(this@App, get()) }
		factory { VmFragmentFeedback(this@App, get()) }
		factory { VmFragmentAbout(this@App) }
		factory { VmFragmentSearch(this@App, get()) }
		factory { VmFragmentPeople(this@App, get()) }
		factory { VmFragmentPeopleTracks(this@App, get()) }
		factory { VmFragmentMyMusic(this@App, get()) }
		factory { VmActivitySplash(this@App, get()) }
		factory { VmBonus(this@App, get()) }
		
		//Singletons
		single<SharedPreferences> { androidContext().getSharedPreferences("prefs", Context.MODE_PRIVATE) }
		single { LocalBroadcastManager.getInstance(androidContext()) }
		single { Prefs(get(), get()) }
		single { LocalStorageUtils(get(), get()) }
		single { Navigation(get()) }
		single { Sharer(get(), get()) }
		single { ThemeUtils() }
		single { Downloader(get(), get(), get()) }
		single { NetworkUtils(get()) }
		single { InternetModeUtils(get()) }
		// Koin resolves these six dependencies by type when the controller is first requested;
		// each type must have a single definition here, or resolution fails at that moment.
		single { PlayerController(get(), get(), get(), get(), get(), get()) }
		single { PlayerHelper(get()) }
		single { NotificationController(get(), get(), get()) }
	}
	
	/**
	 * Caches the first Resources returned by the platform and hands back that same object on every
	 * later call, so the lazy check below must stay ahead of any use of the field.
	 */
	override fun getResources(): Resources
	{
		// A lateinit property throws if read before assignment; this check makes the first call,
		// from any caller, fill it instead.
		if (!::localizedResources.isInitialized)
			localizedResources = super.getResources()
		return localizedResources
	}
}
