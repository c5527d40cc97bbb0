/*
 * Builds the playlist view model on each invoke, passing the app from outer and then six
 * dependencies looked up by class in the module's instance registry. It resolves the same six
 * classes in the same order as the people factory, and nothing is cached, so each call repeats
 * every lookup.
 */
package com.garvotix.music.core

/**
 * Needs module only for the registry lookups inside invoke.
 */
class VmFragmentPlaylistFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.playlist.vm.VmFragmentPlaylist {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.playlist.vm.VmFragmentPlaylist {
    // Lookups run left to right, each with no parameters, and the list must follow the
    // VmFragmentPlaylist constructor's parameter order. If any cast fails, the exception leaves no
    // view model built.
    return com.garvotix.music.playlist.vm.VmFragmentPlaylist(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Navigation::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Navigation,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Sharer::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Sharer,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerController::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerController,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerHelper::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerHelper)}
}
