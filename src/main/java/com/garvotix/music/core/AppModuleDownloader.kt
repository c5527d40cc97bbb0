/*
 * Builds a Downloader for the Koin container by pulling its three collaborators out of the
 * module's instance registry and passing them to its constructor. Each lookup is by class alone,
 * with an empty parameter definition, so the result depends only on what the registry holds for
 * Prefs, Context and LocalBroadcastManager.
 */
package com.garvotix.music.core

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class AppModuleDownloader(private val thisModule: ModuleDefinition) : Function1<ParameterList, Downloader> {
  override fun invoke(it: ParameterList): Downloader {
    // Prefs is resolved before Context to match Downloader's constructor order, which differs from
    // the Context-first order NetworkUtils takes.
    val param0: Prefs = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null,emptyParameterDefinition())) as Prefs
    val param1: Context = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", Context::class, null,emptyParameterDefinition())) as Context
    val param2: LocalBroadcastManager = thisModule.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null,emptyParameterDefinition())) as LocalBroadcastManager
    return Downloader(param0, param1, param2) 
  }
  
}
