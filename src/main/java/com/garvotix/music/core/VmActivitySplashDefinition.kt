/*
 * Builds VmActivitySplash from the app held by AppModule and the Prefs resolved from the registry.
 */
package com.garvotix.music.core

import android.app.Application
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.splash.vm.VmActivitySplash
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class VmActivitySplashDefinition(private val appModule: AppModule, private val definition: ModuleDefinition): (ParameterList) -> VmActivitySplash {
    override fun invoke(it: ParameterList): VmActivitySplash {
        // The cast is checked only at run time, so if appModule.app is not an Application, a
        // ClassCastException is thrown before Prefs is resolved.
        val application = appModule.app as Application
        val prefs = definition.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        return VmActivitySplash(application, prefs)
    }

}
