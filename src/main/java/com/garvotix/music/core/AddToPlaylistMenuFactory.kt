/*
 * Builds the add-to-playlist menu ViewModel for Koin by pulling each of its constructor
 * dependencies out of the module definition the factory holds. Because the class is a plain
 * function from Koin's parameter list to the ViewModel, it can stand in for a definition lambda.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainAddToPlaylistMenu

import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

/**
 * A factory for creating activity add to playlist menu page ViewModel.
 */
internal class AddToPlaylistMenuFactory(private val thisModule: ModuleDefinition) :
  Function1<ParameterList, VmActivityMainAddToPlaylistMenu> {

  /**
   * The parameter list is ignored, and each call constructs a new ViewModel.
   */
  override fun invoke(it: ParameterList): VmActivityMainAddToPlaylistMenu {
    // Arguments are positional, so their order must follow the ViewModel constructor, and a type
    // missing from the Koin graph makes get fail at creation time.
    return VmActivityMainAddToPlaylistMenu(
      thisModule.get<Application>(),
      thisModule.get<LocalBroadcastManager>(),
      thisModule.get<Prefs>(),
      thisModule.get<Sharer>(),
      thisModule.get<Navigation>())
  }
}
