/*
 * Builds a VmAuth for Koin from the stored App plus a LocalBroadcastManager, Prefs and a Context,
 * and looks up the last three by class in the module's instance registry each time invoke runs.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmAuth(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmAuth> {

    override fun invoke(it: ParameterList): VmAuth {
        // The App and the resolved Context are separate arguments, so VmAuth receives both, and
        // any lookup that yields null or another type makes its cast throw.
        return VmAuth(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null, emptyParameterDefinition())) as Context)
    }

}
