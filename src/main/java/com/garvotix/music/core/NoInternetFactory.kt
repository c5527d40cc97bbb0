/*
 * Supplies Koin with the no-internet ViewModel, resolving its application, local broadcast
 * manager, network utilities and prefs from the enclosing module definition whenever it is
 * invoked.
 */
package com.garvotix.music.core

import android.app.Application

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmNoInternet

import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

/**
 * A factory for creating no internet ViewModel
 */
internal class NoInternetFactory(private val thisModule: ModuleDefinition) :
  Function1<ParameterList, VmNoInternet> {

  /**
   * Ignores the caller's parameters, so no injection-time argument can change how the ViewModel is
   * built.
   */
  override fun invoke(it: ParameterList): VmNoInternet {
    return VmNoInternet(
      thisModule.get<Application>(),
      thisModule.get<LocalBroadcastManager>(),
      thisModule.get<NetworkUtils>(),
      thisModule.get<Prefs>()
    )
  }
}
