/*
 * Supplies NetworkUtils to Koin by resolving a Context, a Prefs and a LocalBroadcastManager from
 * the module's registry and handing them to the constructor in that order. The factories for
 * PlayerController and InternetModeUtils both request NetworkUtils, so this one sits beneath them
 * in the dependency chain.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleNetworkUtils(private val thisModule: ModuleDefinition) : Function1<ParameterList, NetworkUtils> {
  override fun invoke(it: ParameterList): NetworkUtils {
    // Each `as` cast throws ClassCastException if the registry returns an object of another type.
    val param0: Context = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null,emptyParameterDefinition())) as Context
    val param1: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    val param2: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    return NetworkUtils(param0, param1, param2) 
  }
  
}
