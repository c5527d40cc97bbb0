/*
 * Builds a VmFragmentAlbum for Koin and has the most dependencies of these factories. Besides the
 * stored App, it resolves six objects by class from the module's instance registry, in the
 * constructor's order: LocalBroadcastManager, Prefs, Navigation, Sharer, PlayerController and
 * PlayerHelper.
 */
package com.garvotix.music.core

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.album.vm.VmFragmentAlbum
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Keeps the App and the ModuleDefinition, and reads the module's koinContext again on every invoke
 * instead of caching it.
 */
internal class AppModuleVmFragmentAlbum(
        private val app: App,
        private val module: ModuleDefinition) : Function1<ParameterList, VmFragmentAlbum> {

    override fun invoke(it: ParameterList): VmFragmentAlbum {
        // All six lookups are made again on each call, each with empty parameters, and the
        // incoming list is ignored. If any lookup returns null or another type, its cast throws
        // before the view model is constructed.
        return VmFragmentAlbum(app, module.koinContext.instanceRegistry.resolve(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition())) as LocalBroadcastManager, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Prefs::class, null, emptyParameterDefinition())) as Prefs, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Navigation::class, null, emptyParameterDefinition())) as Navigation, module.koinContext.instanceRegistry.resolve(InstanceRequest("", Sharer::class, null, emptyParameterDefinition())) as Sharer, module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerController::class, null, emptyParameterDefinition())) as PlayerController, module.koinContext.instanceRegistry.resolve(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition())) as PlayerHelper)
    }

}
