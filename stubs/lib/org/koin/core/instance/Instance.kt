// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/** A lookup by type; the name is always "" and the scope null here, so only [clazz] selects. */
class InstanceRequest(val name: String, val clazz: KClass<*>, val scope: Scope?, val parameters: ParameterDefinition)

/** One definition per type: a single is built once, on first request; a factory on every request. */
class InstanceRegistry {
    private class Bean(val single: Boolean, val definition: (ParameterList) -> Any) {
        var instance: Any? = null
    }

    private val beans = HashMap<KClass<*>, Bean>()

    fun declare(clazz: KClass<*>, single: Boolean, definition: (ParameterList) -> Any) {
        beans[clazz] = Bean(single, definition)
    }

    /** Untyped form, for the callers that cast the result (`resolve(request) as X`). */
    fun resolve(request: InstanceRequest): Any {
        // Throws IllegalStateException for a type that was never declared, where Koin 1.x throws
        // its NoBeanDefFoundException.
        val bean = beans[request.clazz] ?: throw IllegalStateException("No definition for ${request.clazz}")
        if (!bean.single) return bean.definition(request.parameters())
        synchronized(bean) { return bean.instance ?: bean.definition(request.parameters()).also { bean.instance = it } }
    }

    @JvmName("resolveTyped")
    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T = resolve(request) as T
}
