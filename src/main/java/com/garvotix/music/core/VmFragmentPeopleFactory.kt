/*
 * Builds the people view model on each invoke. The app from outer comes first, followed by six
 * dependencies resolved by class from the module's instance registry: the broadcast manager,
 * Prefs, Navigation, Sharer, PlayerController and PlayerHelper. No state beyond outer and module
 * is kept, so every call repeats all six lookups.
 */
package com.garvotix.music.core

class VmFragmentPeopleFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.people.vm.VmFragmentPeople {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.people.vm.VmFragmentPeople {
    // The positional order here puts Navigation before Sharer and PlayerController before
    // PlayerHelper, and it must match the VmFragmentPeople constructor. A lookup whose result is
    // not the cast type throws ClassCastException before the view model is built.
    return com.garvotix.music.people.vm.VmFragmentPeople(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Navigation::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Navigation,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.util.Sharer::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.util.Sharer,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerController::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerController,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.player.PlayerHelper::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.player.PlayerHelper)}
}
