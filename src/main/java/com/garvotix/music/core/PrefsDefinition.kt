/*
 * Creates the legacy Prefs object for the container, resolving its Context and
 * LocalBroadcastManager from the registry.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class PrefsDefinition(private val definition: ModuleDefinition): (ParameterList) -> Prefs {
    override fun invoke(it: ParameterList): Prefs {
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        // Prefs takes the Context first, the reverse of Navigation and Sharer, and the two
        // parameters have different types, so swapping the arguments would not match its
        // constructor.
        return Prefs(context, localBroadcastManager)
    }

}
