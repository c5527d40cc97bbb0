/*
 * Builds VmActivityMainSelectionMenu by resolving the Application, LocalBroadcastManager, Prefs,
 * Sharer, Navigation and Downloader from the Koin instance registry and passing them positionally.
 * Its lookup list is the same as the album menu factory's, so any binding both rely on must be
 * present for either to build.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivityMainSelectionMenu(private val thisModule: ModuleDefinition) : Function1<ParameterList, VmActivityMainSelectionMenu> {
  override fun invoke(it: ParameterList): VmActivityMainSelectionMenu {
    // Each lookup passes the module's koinContext registry an InstanceRequest keyed by class, with
    // an empty parameter definition.
    val param0: Application = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null,emptyParameterDefinition())) as Application
    val param1: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    val param2: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    val param3: Sharer = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null,emptyParameterDefinition())) as Sharer
    val param4: Navigation = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null,emptyParameterDefinition())) as Navigation
    // Resolving Downloader last can run AppModuleDownloader, which looks up Prefs and
    // LocalBroadcastManager a second time during the same construction.
    val param5: Downloader = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Downloader::class, null,emptyParameterDefinition())) as Downloader
    return VmActivityMainSelectionMenu(param0, param1, param2, param3, param4, param5) 
  }
  
}
