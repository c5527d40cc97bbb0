/*
 * Creates the playlist menu ViewModel for Koin, resolving each constructor dependency from the
 * module definition held by the factory. It follows the same pattern as the add-to-playlist menu
 * factory but also supplies a downloader.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.Downloader
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu

import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

/**
 * A factory for creating activity playlist menu page ViewModel.
 */
internal class PlaylistMenuFactory(private val thisModule: ModuleDefinition) :
  Function1<ParameterList, VmActivityMainPlaylistMenu> {

  /**
   * Parameters passed at injection time are unused, and a new ViewModel is built on every call.
   */
  override fun invoke(it: ParameterList): VmActivityMainPlaylistMenu {
    // The downloader goes last, after navigation, to match the constructor's positional order, and
    // any type absent from the Koin graph fails here when the ViewModel is requested.
    return VmActivityMainPlaylistMenu(
      thisModule.get<Application>(),
      thisModule.get<LocalBroadcastManager>(),
      thisModule.get<Prefs>(),
      thisModule.get<Sharer>(),
      thisModule.get<Navigation>(),
      thisModule.get<Downloader>())
  }
}
