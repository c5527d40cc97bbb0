/*
 * Starts the application process: onCreate sets up crash reporting, Firebase and a shared
 * ExoPlayer, then hands the Koin module of view model, single and factory definitions to
 * startKoin. It then sets up logging, statistics storage and analytics, and registers two
 * broadcast receivers. Finally it reads the saved language from Prefs to swap in localized
 * resources, which getResources returns from then on, and runs a one-time reset of stored
 * timestamps. Both of those last steps resolve Prefs through Koin, so they must come after
 * startKoin.
 */
package com.garvotix.music.core

import android.bluetooth.BluetoothHeadset
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.ConnectivityManager
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.util.ConnectivityReceiver
import com.garvotix.music.core.util.HeadsetBroadcastReceiver
import com.garvotix.music.core.util.ReleaseTree
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.firebase.FirebaseApp
import io.fabric.sdk.android.Fabric
import java.util.Locale
import org.koin.android.ext.android.get
import org.koin.android.ext.android.startKoin
import org.koin.androidx.viewmodel.ext.koin.viewModel
import org.koin.dsl.module.module
import timber.log.Timber

/** The outer App the definition classes take, read there as `.app`. */
typealias AppModule = App
/**
 * A second name for the same App class, so code using either alias works with App itself.
 */
typealias AppModuleScope = App

/**
 * The module is only declared here; it has no effect until onCreate passes it to startKoin, which
 * also makes this App resolvable as Context and Application.
 */
class App : MultiDexApplication()
{
	/**
	 * Stays unset until applyLocale runs, so getResources checks for it and falls back to the base
	 * resources until then.
	 */
	private lateinit var localizedResources: Resources

	/**
	 * Built in onCreate before startKoin, so module definitions resolved afterwards find it set;
	 * reading it before that throws.
	 */
	lateinit var player: SimpleExoPlayer

	val app: App get() = this
	
	/**
	 * A view model definition builds a new instance whenever its owner's ViewModelStore has none;
	 * singles are created once, on first request, and kept for the life of the app.
	 */
	val appModule = module {
		//VMs
		viewModel(definition = AppModuleVmActivityMain(this@App, this))
		viewModel(definition = VmActivityMainPlayerFactory(this@App, this))
		viewModel(definition = VmActivityMainTrackMenuDefinition(this))
		viewModel(definition = AppModuleVmActivityMainAlbumMenu(this))
		viewModel(definition = AppModuleVmActivityMainSelectionMenu(this))
		viewModel(definition = AppModuleVmActivityMainPeopleMenu(this))
		viewModel(definition = PlaylistMenuFactory(this))
		viewModel(definition = AddToPlaylistMenuFactory(this))
		viewModel(definition = NoInternetFactory(this))
		viewModel(definition = AppModuleVmActivityMainSubStatus(this))
		viewModel(definition = AppModuleVmActivitySelectGenres(this@App, this))
		viewModel(definition = AppModuleVmFragmentRecommendations(this@App, this))
		viewModel(definition = AppModuleVmFragmentCatalog(this@App, this))
		viewModel(definition = AppModuleVmAuth(this@App, this))
		viewModel(definition = AppModuleVmFragmentAlbum(this@App, this))
		viewModel(definition = VmFragmentSelectionFactory(this@App, this))
		viewModel(definition = VmFragmentPlaylistFactory(this@App, this))
		viewModel(definition = VmActivityUserProfileFactory(this@App, this))
		viewModel(definition = VmFragmentFeedbackFactory(this@App, this))
		viewModel(definition = VmFragmentAboutFactory(this@App))
		viewModel(definition = VmFragmentSearchFactory(this@App, this))
		viewModel(definition = VmFragmentPeopleFactory(this@App, this))
		viewModel(definition = VmFragmentPeopleTracksDefinition(this@App, this))
		viewModel(definition = VmFragmentMyMusicDefinition(this@App, this))
		viewModel(definition = VmActivitySplashDefinition(this@App, this))
		viewModel(definition = VmBonusDefinition(this@App, this))
		
		//Singletons
		single(definition = SharedPreferencesDefinition(this))
		single(definition = LocalBroadcastManagerDefinition(this))
		single(definition = PrefsDefinition(this))
		single(definition = LocalStorageUtilsDefinition(this))
		single(definition = NavigationDefinition(this))
		single(definition = SharerDefinition(this))
		single(definition = ThemeUtilsDefinition)
		single(definition = AppModuleDownloader(this))
		single(definition = AppModuleNetworkUtils(this))
		single(definition = AppModuleInternetModeUtils(this))
		single(definition = AppModulePlayerController(this))
		// A factory, unlike the singles around it: every request builds a new instance.
		factory(definition = AppModulePlayerHelper(this))
		single(definition = AppModuleNotificationController(this))
	}
	
	override fun onCreate() {
		super.onCreate()
		Fabric.with(this, Crashlytics())//todo здесь ли ему самое место?
		FirebaseApp.initializeApp(this)
		player = SimpleExoPlayer.Builder(this).build()
		// Koin must be running before applyLocale and migrate20, because both call get<Prefs>().
		startKoin(this, listOf(appModule))
		Timber.plant(ReleaseTree())
		StatStorage.init(this)
		Analytics.initialize()
		Analytics.initializeAppMetrica(this)
		// Both receivers are tied to the application context, so they stay in place as long as the
		// process runs.
		registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
		registerReceiver(HeadsetBroadcastReceiver(), IntentFilter(Intent.ACTION_HEADSET_PLUG).apply { addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) })
		applyLocale()
		migrate20()
	}

	/**
	 * Can be called again later. On a later call, resources goes through the override below, so it
	 * starts from the already localized configuration, changes that object in place and builds a
	 * new context from it. For example, a stored language of "de" gives Locale("de"), and both the
	 * stored resources and Locale.getDefault() switch to it.
	 */
	fun applyLocale() {
		val locale = Locale(get<Prefs>().language)
		val resources = resources
		val configuration = resources.configuration
		configuration.setLocale(locale)
		val configurationContext = createConfigurationContext(configuration)
		localizedResources = configurationContext.resources
		// Also changes the process-wide default, which every locale-sensitive call that relies on
		// the default will use.
		Locale.setDefault(locale)
	}

	override fun getResources(): Resources {
		// The isInitialized check avoids the exception lateinit throws when the framework asks for
		// resources before applyLocale has run, such as during super.onCreate.
		return if (this::localizedResources.isInitialized)
			localizedResources
		else
			super.getResources()
	}

	private fun migrate20() {
		get<Prefs>().apply {
			// Runs only when the flag reads exactly false; setting it to true at the end means
			// these timestamps are zeroed once for a given set of stored preferences.
			if (is20Migrated == false) {
				catalogTime = 0
				recommendationsTime = 0
				recommendationsListenTime = 0
				shopwindowTimeOld = 0
				shopwindowTimeNew = 0
				is20Migrated = true
			}
		}
	}
}
