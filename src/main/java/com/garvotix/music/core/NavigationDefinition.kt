/*
 * Creates a Navigation for the container from two registry lookups, the LocalBroadcastManager and
 * the Context, passed in that order to its constructor.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.util.Navigation
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class NavigationDefinition(private val definition: ModuleDefinition): (ParameterList) -> Navigation {
    override fun invoke(it: ParameterList): Navigation {
        // The manager is resolved first, and nothing here catches a failure from the registry, so
        // such a failure stops construction before the Context lookup runs.
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        return Navigation(localBroadcastManager, context)
    }

}
