/*
 * Builds a new feedback view model on each call from the app held by outer, plus the broadcast
 * manager and Prefs resolved by class from the module's instance registry.
 */
package com.garvotix.music.core

class VmFragmentFeedbackFactory(private val outer: AppModuleScope, private val module: org.koin.dsl.context.ModuleDefinition) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.profile.vm.VmFragmentFeedback {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.profile.vm.VmFragmentFeedback {
    // The two lookups run in this order, which must match the constructor's parameter order. A
    // result of the wrong type fails its cast.
    return com.garvotix.music.profile.vm.VmFragmentFeedback(
outer.app,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", androidx.localbroadcastmanager.content.LocalBroadcastManager::class, null, org.koin.core.parameter.emptyParameterDefinition())) as androidx.localbroadcastmanager.content.LocalBroadcastManager,
 module.koinContext.instanceRegistry.resolve(org.koin.core.instance.InstanceRequest("", com.garvotix.music.core.data.legacy.Prefs::class, null, org.koin.core.parameter.emptyParameterDefinition())) as com.garvotix.music.core.data.legacy.Prefs)}
}
