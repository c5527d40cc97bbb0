/*
 * Produces a PlayerController for Koin by resolving a Context, a Prefs, a LocalStorageUtils and a
 * NetworkUtils, in that order, from the module's instance registry. The factories for
 * NotificationController and PlayerHelper both look up PlayerController, so its dependencies are
 * also theirs.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModulePlayerController(private val thisModule: ModuleDefinition) : Function1<ParameterList, PlayerController> {
  override fun invoke(it: ParameterList): PlayerController {
    val param0: Context = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null,emptyParameterDefinition())) as Context
    val param1: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    val param2: LocalStorageUtils = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalStorageUtils::class, null,emptyParameterDefinition())) as LocalStorageUtils
    // NetworkUtils is resolved last. If AppModuleNetworkUtils builds it, the registry must also be
    // able to supply a LocalBroadcastManager before a PlayerController can exist.
    val param3: NetworkUtils = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", NetworkUtils::class, null,emptyParameterDefinition())) as NetworkUtils
    return PlayerController(param0, param1, param2, param3) 
  }
  
}
