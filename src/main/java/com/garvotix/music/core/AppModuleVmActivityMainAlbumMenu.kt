/*
 * Builds VmActivityMainAlbumMenu from six dependencies pulled out of the Koin registry: the
 * Application, LocalBroadcastManager, Prefs, Sharer, Navigation and Downloader. The lookups run in
 * constructor order, and the results are passed positionally.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivityMainAlbumMenu(private val thisModule: ModuleDefinition) : Function1<ParameterList, VmActivityMainAlbumMenu> {
  override fun invoke(it: ParameterList): VmActivityMainAlbumMenu {
    // This lookup asks for Application, not Context, unlike the utility factories in this package.
    val param0: Application = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null,emptyParameterDefinition())) as Application
    val param1: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    val param2: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    val param3: Sharer = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null,emptyParameterDefinition())) as Sharer
    val param4: Navigation = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null,emptyParameterDefinition())) as Navigation
    // Downloader may come from AppModuleDownloader, which resolves Prefs, Context and
    // LocalBroadcastManager again. This last lookup can therefore trigger further registry lookups
    // before the constructor runs.
    val param5: Downloader = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Downloader::class, null,emptyParameterDefinition())) as Downloader
    // The argument list matches AppModuleVmActivityMainSelectionMenu exactly; only the constructed
    // class differs.
    return VmActivityMainAlbumMenu(param0, param1, param2, param3, param4, param5) 
  }
  
}
