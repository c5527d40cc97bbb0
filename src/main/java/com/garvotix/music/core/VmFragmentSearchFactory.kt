/*
 * Builds a new search view model on each call from the app held by outer and three dependencies
 * resolved by class from the module's instance registry: the broadcast manager, Prefs and
 * PlayerHelper.
 */
package com.garvotix.music.core

class VmFragmentSearchFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.search.vm.VmFragmentSearch {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.search.vm.VmFragmentSearch {
    // Unlike the people and playlist factories, this one resolves neither Navigation, Sharer nor
    // PlayerController. The lookups must stay in constructor parameter order, and a mismatched
    // type fails at its cast.
    return com.garvotix.music.search.vm.VmFragmentSearch(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerHelper::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerHelper)}
}
