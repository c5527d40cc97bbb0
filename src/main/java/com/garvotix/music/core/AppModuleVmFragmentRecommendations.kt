/*
 * Builds a VmFragmentRecommendations for Koin. The App held since construction goes first,
 * followed by a LocalBroadcastManager, Prefs and a PlayerHelper, each resolved by class from the
 * module's instance registry whenever invoke runs.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleVmFragmentRecommendations(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentRecommendations> {

    override fun invoke(it: ParameterList): VmFragmentRecommendations {
        // Kotlin evaluates the arguments left to right before calling the constructor, so if the
        // PlayerHelper cast throws, the first two lookups have already run. The ParameterList is
        // ignored.
        return VmFragmentRecommendations(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs, module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper)
    }

}
