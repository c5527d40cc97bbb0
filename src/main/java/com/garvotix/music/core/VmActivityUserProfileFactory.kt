/*
 * Builds the user profile view model: invoke returns a new VmActivityUserProfile on each call,
 * passing the app from outer and then four dependencies resolved by class from the module's
 * instance registry.
 */
package com.garvotix.music.core

/**
 * Holds only the app scope and the module definition, so nothing is cached between calls.
 */
class VmActivityUserProfileFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.profile.vm.VmActivityUserProfile {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.profile.vm.VmActivityUserProfile {
    // The lookups run left to right in constructor parameter order and carry no parameters. A
    // wrong type from the registry fails at its cast with ClassCastException.
    return com.garvotix.music.profile.vm.VmActivityUserProfile(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Navigation::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Navigation,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerController::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerController)}
}
