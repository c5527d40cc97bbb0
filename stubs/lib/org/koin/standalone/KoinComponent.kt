// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.standalone

import org.koin.core.KoinContext

/** Marks a class that takes instances from the started context. */
interface KoinComponent {
    /** The started context (read as `component.koin` in search/ui/Inject*.kt). */
    val koin: KoinContext get() = KoinContext.current
}

inline fun <reified T : Any> KoinComponent.get(): T = KoinContext.get(T::class)

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { KoinContext.get(T::class) }
