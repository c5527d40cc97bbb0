/*
 * Creates a LocalStorageUtils for the dependency container, wired to the Context held in its
 * instance registry.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.util.LocalStorageUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class LocalStorageUtilsDefinition(private val definition: ModuleDefinition): (ParameterList) -> LocalStorageUtils {
    override fun invoke(it: ParameterList): LocalStorageUtils {
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // Each invocation constructs a fresh LocalStorageUtils, and this method keeps no reference
        // to it.
        return LocalStorageUtils(context)
    }

}
