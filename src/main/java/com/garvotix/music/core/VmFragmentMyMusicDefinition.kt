/*
 * Builds VmFragmentMyMusic from the AppModule's application plus three registry lookups:
 * LocalBroadcastManager, Prefs and PlayerHelper. Lookups run in constructor order, and a failure
 * ends construction at that step.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.mymusic.vm.VmFragmentMyMusic
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class VmFragmentMyMusicDefinition(private val appModule: AppModule, private val definition: ModuleDefinition): (ParameterList) -> VmFragmentMyMusic {
    override fun invoke(it: ParameterList): VmFragmentMyMusic {
        val application = appModule.app as Application
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = definition.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        // PlayerHelper is resolved last. VmFragmentPeopleTracks also takes it, so both view models
        // receive whatever instance the registry returns for that type.
        val playerHelper = definition.koinContext.instanceRegistry.resolve<PlayerHelper>(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition()))
        return VmFragmentMyMusic(application, localBroadcastManager, prefs, playerHelper)
    }

}
