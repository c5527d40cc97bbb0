// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterList

/** The receiver of a module block, bound to the context the module is started in. */
class ModuleDefinition(val koinContext: KoinContext) {
    inline fun <reified T : Any> single(noinline definition: (ParameterList) -> T) =
        koinContext.instanceRegistry.declare(T::class, true, definition)

    inline fun <reified T : Any> factory(noinline definition: (ParameterList) -> T) =
        koinContext.instanceRegistry.declare(T::class, false, definition)

    inline fun <reified T : Any> get(): T = KoinContext.get(T::class)
}
