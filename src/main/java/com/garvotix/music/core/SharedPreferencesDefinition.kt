/*
 * Supplies the app's default SharedPreferences to the container, looked up through the registered
 * Context.
 */
package com.garvotix.music.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class SharedPreferencesDefinition(private val definition: ModuleDefinition): (ParameterList) -> SharedPreferences {
    override fun invoke(it: ParameterList): SharedPreferences {
        val context = definition.koinContext.instanceRegistry.resolve<Context>(InstanceRequest("", Context::class, null, emptyParameterDefinition()))
        // getDefaultSharedPreferences opens the package's default preferences file, so callers see
        // the same stored values as any other code using default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

}
