package com.garvotix.music.core

import android.app.Application
import android.content.IntentFilter
import android.content.res.Resources
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.StatStorage
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.ConnectivityReceiver
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ReleaseTree
import com.garvotix.music.core.util.Sharer
import com.google.android.exoplayer2.SimpleExoPlayer
import io.fabric.sdk.android.Fabric
import java.util.Locale
import org.koin.android.ext.android.get
import org.koin.android.ext.android.startKoin
import org.koin.androidx.viewmodel.ext.koin.viewModel
import org.koin.dsl.module.module
import timber.log.Timber

class App : MultiDexApplication() {
    private val appModule = module {
        viewModel(definition = AppModuleVmActivityMain(this@App, this))

        single { Prefs(get()) }
        single { LocalBroadcastManager.getInstance(get<Application>()) }
        // The strings are read when Sharer is first requested, so they follow the locale in effect
        // at that moment.
        single {
            Sharer(
                    getString(R.string.share),
                    getString(R.string.app_name),
                    getString(R.string.message),
                    getString(R.string.track)
            )
        }
        // Factories build a new Navigation, PlayerHelper or PlayerController on every injection;
        // Prefs, LocalBroadcastManager and Sharer are shared singles.
        factory { Navigation() }
        factory { PlayerHelper(get()) }
        factory { PlayerController(get()) }

        viewModel(definition = AppModuleVmActivityMainSubStatus(this))
        viewModel(definition = AppModuleVmActivitySelectGenres(this@App, this))
        viewModel(definition = AppModuleVmFragmentRecommendations(this@App, this))
        viewModel(definition = AppModuleVmFragmentCatalog(this@App, this))
        viewModel(definition = AppModuleVmAuth(this@App, this))
        viewModel(definition = AppModuleVmFragmentAlbum(this@App, this))
    }
    private lateinit var localizedResources: Resources

    lateinit var player: SimpleExoPlayer

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())//todo здесь ли ему самое место?
        player = SimpleExoPlayer.Builder(this).build()
        // Koin must start before applyLocale and migrate20, since both resolve Prefs through
        // get().
        startKoin(this, listOf(appModule))
        Timber.plant(ReleaseTree())
        StatStorage.init(this)
        Analytics.initialize()
        Analytics.initializeAppMetrica(this)
        registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        applyLocale()
        migrate20()
    }

    /**
     * Can be called again after the language preference changes; each call replaces
     * localizedResources and the default Locale.
     */
    fun applyLocale() {
        val locale = Locale(get<Prefs>().language)
        val resources = resources
        val configuration = resources.configuration
        // This changes the configuration object held by the base resources, not a copy made here.
        configuration.setLocale(locale)
        val configurationContext = createConfigurationContext(configuration)
        localizedResources = configurationContext.resources
        Locale.setDefault(locale)
    }

    override fun getResources(): Resources {
        // Until applyLocale has run once, the platform resources are returned, so anything read
        // before Koin starts is not localized.
        return if (this::localizedResources.isInitialized)
            localizedResources
        else
            super.getResources()
    }

    /**
     * Resets the stored timestamps once; the is20Migrated flag keeps later launches from clearing
     * them again.
     */
    private fun migrate20() {
        get<Prefs>().apply {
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
