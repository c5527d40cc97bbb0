/*
 * Creates InternetModeUtils from a Context, a Prefs and a NetworkUtils taken from the Koin
 * instance registry, in constructor order.
 */
package com.garvotix.music.core

import android.content.Context
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.NetworkUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleInternetModeUtils(private val thisModule: ModuleDefinition) : Function1<ParameterList, InternetModeUtils> {
  override fun invoke(it: ParameterList): InternetModeUtils {
    val param0: Context = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null,emptyParameterDefinition())) as Context
    val param1: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    // Resolving NetworkUtils may run its own factory, such as AppModuleNetworkUtils, which needs
    // Context, Prefs and LocalBroadcastManager. All of those must therefore be resolvable before
    // this instance can be built.
    val param2: NetworkUtils = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", NetworkUtils::class, null,emptyParameterDefinition())) as NetworkUtils
    return InternetModeUtils(param0, param1, param2) 
  }
  
}
