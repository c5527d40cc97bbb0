/*
 * Creates a Sharer for the container, handing it the LocalBroadcastManager and Context taken from
 * the instance registry.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.util.Sharer
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class SharerDefinition(private val definition: ModuleDefinition): (ParameterList) -> Sharer {
    override fun invoke(it: ParameterList): Sharer {
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // Arguments follow Sharer's constructor order, manager then Context, the same as
        // NavigationDefinition, and both lookups run again each time this definition is invoked.
        return Sharer(localBroadcastManager, context)
    }

}
