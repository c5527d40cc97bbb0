/*
 * Builds a VmFragmentCatalog for Koin by passing the stored App together with a
 * LocalBroadcastManager and Prefs, both looked up by class in the module's instance registry.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.catalog.vm.VmFragmentCatalog
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmFragmentCatalog(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentCatalog> {

    override fun invoke(it: ParameterList): VmFragmentCatalog {
        // The ParameterList argument is unused, and a null or wrongly typed lookup result makes
        // its cast throw.
        return VmFragmentCatalog(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs)
    }

}
