/*
 * Stateless object that builds a new ThemeUtils on each call, using no registry lookups.
 */
package com.garvotix.music.core

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.parameter.ParameterList

internal object ThemeUtilsDefinition: (ParameterList) -> ThemeUtils {
    override fun invoke(it: ParameterList): ThemeUtils {
        return ThemeUtils()
    }

}
