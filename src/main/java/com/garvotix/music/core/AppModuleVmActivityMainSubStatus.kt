/*
 * Builds a VmActivityMainSubStatus for Koin. Unlike its sibling factories it holds no App, so
 * invoke resolves all three constructor arguments by class from the module's instance registry on
 * each call: an Application, a LocalBroadcastManager and Prefs.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.vm.VmActivityMainSubStatus
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmActivityMainSubStatus(
        private val module: ModuleDefinition) : Function1<ParameterList, VmActivityMainSubStatus> {

    override fun invoke(it: ParameterList): VmActivityMainSubStatus {
        // Arguments are resolved left to right in the constructor's order, the ParameterList is
        // ignored, and a null or mistyped lookup result makes its cast throw.
        return VmActivityMainSubStatus(module.koinContext.instanceRegistry.resolve(InstanceRequest("", Application::class, null, emptyParameterDefinition())) as Application,
                module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager,
                module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs)
    }

}
