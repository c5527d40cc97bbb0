/*
 * Builds the LocalBroadcastManager that the container hands out, from the Context the registry
 * already holds.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class LocalBroadcastManagerDefinition(private val definition: ModuleDefinition): (ParameterList) -> LocalBroadcastManager {
    override fun invoke(it: ParameterList): LocalBroadcastManager {
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // getInstance returns one shared manager per process, so every call yields the same object
        // however often this definition runs.
        return LocalBroadcastManager.getInstance(context)
    }

}
