// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.Module

/** Starts a fresh context with [application] as its Context and Application, then the modules' definitions. */
fun startKoin(application: Application, modules: List<Module>) {
    val context = KoinContext()
    context.instanceRegistry.declare(Context::class, true) { application }
    context.instanceRegistry.declare(Application::class, true) { application }
    modules.forEach { ModuleDefinition(context).apply(it.declarations) }
    KoinContext.current = context
}

inline fun <reified T : Any> ComponentCallbacks.get(): T = KoinContext.get(T::class)

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { KoinContext.get(T::class) }
