/*
 * Builds a NotificationController from a Context, a PlayerController, a LocalBroadcastManager and
 * a LocalStorageUtils resolved from the Koin registry.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.player.NotificationController
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.util.LocalStorageUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleNotificationController(private val thisModule: ModuleDefinition) : Function1<ParameterList, NotificationController> {
  override fun invoke(it: ParameterList): NotificationController {
    val param0: Context = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null,emptyParameterDefinition())) as Context
    // Resolving PlayerController may run a factory such as AppModulePlayerController, which itself
    // needs Context, Prefs, LocalStorageUtils and NetworkUtils. A missing binding anywhere in that
    // chain surfaces at this lookup.
    val param1: PlayerController = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null,emptyParameterDefinition())) as PlayerController
    val param2: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    val param3: LocalStorageUtils = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalStorageUtils::class, null,emptyParameterDefinition())) as LocalStorageUtils
    // The arguments are positional, but the four types are distinct, so a misordered call fails to
    // compile rather than wiring in the wrong object.
    return NotificationController(param0, param1, param2, param3) 
  }
  
}
