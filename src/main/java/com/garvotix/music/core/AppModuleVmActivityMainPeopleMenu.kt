/*
 * Creates VmActivityMainPeopleMenu from the Application, LocalBroadcastManager, Prefs, Sharer and
 * Navigation held in the Koin registry. It takes the same first five dependencies, in the same
 * order, as the album and selection menu factories, but it takes no Downloader.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivityMainPeopleMenu(private val thisModule: ModuleDefinition) : Function1<ParameterList, VmActivityMainPeopleMenu> {
  override fun invoke(it: ParameterList): VmActivityMainPeopleMenu {
    // Requesting Application rather than Context follows the other menu factories in this package.
    val param0: Application = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null,emptyParameterDefinition())) as Application
    val param1: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    val param2: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    // Sharer and Navigation are resolved by class only, so each is whatever the registry returns
    // for that class.
    val param3: Sharer = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null,emptyParameterDefinition())) as Sharer
    val param4: Navigation = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null,emptyParameterDefinition())) as Navigation
    // The five arguments are positional, but their types are distinct, so the compiler rejects any
    // reordering.
    return VmActivityMainPeopleMenu(param0, param1, param2, param3, param4) 
  }
  
}
