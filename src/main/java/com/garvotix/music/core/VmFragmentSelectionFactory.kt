/*
 * Builds the selection view model on each invoke from the app held by outer and six dependencies
 * resolved by class in the module's instance registry. It resolves the same six classes as the
 * people and playlist factories, but requests PlayerHelper before PlayerController, the order its
 * own constructor takes them in.
 */
package com.garvotix.music.core

class VmFragmentSelectionFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.selection.vm.VmFragmentSelection {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.selection.vm.VmFragmentSelection {
    // Arguments are positional and Kotlin evaluates them left to right, so the registry sees the
    // lookups in this order. A result of the wrong type throws ClassCastException at its cast, and
    // no view model is returned.
    return com.garvotix.music.selection.vm.VmFragmentSelection(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Navigation::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Navigation,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Sharer::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Sharer,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerHelper::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerHelper,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerController::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerController)}
}
