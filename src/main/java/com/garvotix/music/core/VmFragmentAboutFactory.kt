/*
 * Builds a new VmFragmentAbout from the app held by outer alone on each call, with no registry
 * lookups.
 */
package com.garvotix.music.core

class VmFragmentAboutFactory(private val outer: AppModuleScope) : (org.koin.core.parameter.ParameterList) -> com.garvotix.music.profile.vm.VmFragmentAbout {
  override fun invoke(it: org.koin.core.parameter.ParameterList): com.garvotix.music.profile.vm.VmFragmentAbout {
    return com.garvotix.music.profile.vm.VmFragmentAbout(
outer.app)}
}
