/*
 * Builds VmBonus for the container, taking the Application from AppModule and resolving
 * LocalBroadcastManager and Prefs from the registry, in the order the constructor expects.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class VmBonusDefinition(private val appModule: AppModule, private val definition: ModuleDefinition): (ParameterList) -> VmBonus {
    override fun invoke(it: ParameterList): VmBonus {
        // Because the app is read straight from AppModule, this view model needs no Application
        // entry in the registry, but the cast throws if app is some other type.
        val application = appModule.app as Application
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = definition.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        return VmBonus(application, localBroadcastManager, prefs)
    }

}
