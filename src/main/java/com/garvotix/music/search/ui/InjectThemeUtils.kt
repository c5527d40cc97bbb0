/*
 * Resolves ThemeUtils on each invocation by sending the component's Koin instance registry a
 * request built from the stored name, optional scope and parameters.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class InjectThemeUtils(
    private val component : KoinComponent,
    private val name : String,
    private val scope : Scope?,
    private val parameters: ParameterDefinition
): Function0<Any?> {

    override operator fun invoke(): Any? {
        return component.koin.instanceRegistry.resolve(InstanceRequest(name, ThemeUtils::class, scope, parameters))
    }
}
