/*
 * Builds a VmActivitySelectGenres for Koin: invoke passes along the stored App and fetches a
 * LocalBroadcastManager and Prefs by class from the module's instance registry.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.recommendations.vm.VmActivitySelectGenres
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivitySelectGenres(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmActivitySelectGenres> {

    override fun invoke(it: ParameterList): VmActivitySelectGenres {
        // Each resolve gets an empty parameter definition, so nothing from the incoming
        // ParameterList reaches the view model, and a null or mistyped result makes its cast
        // throw.
        return VmActivitySelectGenres(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs)
    }

}
