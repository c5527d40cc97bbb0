/*
 * Performs the single lookup PlayerHelper needs: it resolves PlayerController from the Koin
 * registry and passes it straight to the constructor. Building a PlayerHelper therefore also
 * requires everything PlayerController depends on.
 */
package com.garvotix.music.core

import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModulePlayerHelper(private val thisModule: ModuleDefinition) : Function1<ParameterList, PlayerHelper> {
  override fun invoke(it: ParameterList): PlayerHelper {
    val param0: PlayerController = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null,emptyParameterDefinition())) as PlayerController
    return PlayerHelper(param0) 
  }
  
}
