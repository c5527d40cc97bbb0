/*
 * Builds VmFragmentPeopleTracks from the AppModule's application and five registry lookups:
 * LocalBroadcastManager, Prefs, Navigation, Sharer and PlayerHelper. Each lookup runs in the order
 * the constructor takes them, and the first failure stops the build before any later dependency is
 * resolved.
 */
package com.garvotix.music.core

import android.app.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.people.vm.VmFragmentPeopleTracks
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class VmFragmentPeopleTracksDefinition(private val appModule: AppModule, private val definition: ModuleDefinition): (ParameterList) -> VmFragmentPeopleTracks {
    override fun invoke(it: ParameterList): VmFragmentPeopleTracks {
        val application = appModule.app as Application
        val localBroadcastManager = definition.koinContext.instanceRegistry.resolve<LocalBroadcastManager>(InstanceRequest("", LocalBroadcastManager::class, null, emptyParameterDefinition()))
        val prefs = definition.koinContext.instanceRegistry.resolve<Prefs>(InstanceRequest("", Prefs::class, null, emptyParameterDefinition()))
        // Navigation is resolved before Sharer here, while VmActivityMainTrackMenuDefinition
        // resolves Sharer first, so the order decides which lookup fails first when both are
        // missing.
        val navigation = definition.koinContext.instanceRegistry.resolve<Navigation>(InstanceRequest("", Navigation::class, null, emptyParameterDefinition()))
        val sharer = definition.koinContext.instanceRegistry.resolve<Sharer>(InstanceRequest("", Sharer::class, null, emptyParameterDefinition()))
        val playerHelper = definition.koinContext.instanceRegistry.resolve<PlayerHelper>(InstanceRequest("", PlayerHelper::class, null, emptyParameterDefinition()))
        // Argument order mirrors the resolution order above, with Navigation before Sharer, the
        // reverse of VmActivityMainTrackMenu's constructor.
        return VmFragmentPeopleTracks(application, localBroadcastManager, prefs, navigation, sharer, playerHelper)
    }

}
