/*
 * Builds a VmActivityMain for Koin: invoke passes along the App held since construction, then
 * looks up a LocalBroadcastManager and a PlayerHelper by class in the module's instance registry
 * and casts each result to that class.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.vm.VmActivityMain
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivityMain(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmActivityMain> {

    override fun invoke(it: ParameterList): VmActivityMain {
        // The incoming ParameterList is never read, and if a lookup returns null or another type,
        // its cast throws before the view model is built.
        return VmActivityMain(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper)
    }

}
