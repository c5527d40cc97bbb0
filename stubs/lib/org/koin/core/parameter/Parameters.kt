// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.core.parameter

/** The parameters handed to a definition; the app passes none and its definitions read none. */
class ParameterList

typealias ParameterDefinition = () -> ParameterList

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
