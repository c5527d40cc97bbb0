// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.core

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import kotlin.reflect.KClass

/** A started graph: the registry of its definitions and of its singles' instances. */
class KoinContext {
    val instanceRegistry = InstanceRegistry()

    companion object {
        /** The context the last startKoin made. */
        lateinit var current: KoinContext

        /** The instance of [clazz] in the started context, looked up by type. */
        fun <T : Any> get(clazz: KClass<T>): T =
            current.instanceRegistry.resolve<T>(InstanceRequest("", clazz, null, emptyParameterDefinition()))
    }
}
