/*
 * Builds the main player view model: invoke returns a new VmActivityMainPlayer on each call,
 * passing the app held by outer first and then seven dependencies looked up by class in the
 * module's instance registry. The factory keeps no state besides outer and module, so every call
 * repeats all seven lookups.
 */
package com.garvotix.music.core

/**
 * Implementing the function type lets an instance be called directly with a parameter list, and
 * invoke reads both outer and module on every call.
 */
class VmActivityMainPlayerFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.core.vm.VmActivityMainPlayer {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.core.vm.VmActivityMainPlayer {
    // Arguments are positional and evaluated left to right, so the lookups run in this order,
    // which must match the constructor's parameter order. Each lookup carries no parameters, and a
    // result of another type throws ClassCastException at its cast before the view model is built.
    return com.garvotix.music.core.vm.VmActivityMainPlayer(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Sharer::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Sharer,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Navigation::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Navigation,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.NetworkUtils::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.NetworkUtils,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerController::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerController,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Downloader::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Downloader)}
}
