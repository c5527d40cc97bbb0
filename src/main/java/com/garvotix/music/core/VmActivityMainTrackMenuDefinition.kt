/*
 * Assembles a VmActivityMainTrackMenu from six registry lookups: Application,
 * LocalBroadcastManager, Prefs, Sharer, Navigation and Downloader. They are resolved one after
 * another in constructor order, so a failed lookup stops the build at that step and no view model
 * is returned. Unlike every other view-model definition in this package, it takes the Application
 * from the registry rather than from AppModule.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class VmActivityMainTrackMenuDefinition(private val definition: ModuleDefinition): (ParameterList) -> VmActivityMainTrackMenu {
    override fun invoke(it: ParameterList): VmActivityMainTrackMenu {
        // Application is resolved as its own registry entry, so this definition needs a binding
        // for Application and not only for Context.
        val application = definition.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition()))
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = definition.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        val sharer = definition.koinContext.instanceRegistry.resolve<Sharer>(InstanceRequest("", Sharer::class, null, emptyParameterDefinition()))
        val navigation = definition.koinContext.instanceRegistry.resolve<Navigation>(InstanceRequest("", Navigation::class, null, emptyParameterDefinition()))
        val downloader = definition.koinContext.instanceRegistry.resolve<Downloader>(InstanceRequest("", Downloader::class, null, emptyParameterDefinition()))
        return VmActivityMainTrackMenu(application, localBroadcastManager, prefs, sharer, navigation, downloader)
    }

}
