// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.dsl.module

import org.koin.dsl.context.ModuleDefinition

/** A module: its block declares its definitions when startKoin takes it. */
class Module(val declarations: ModuleDefinition.() -> Unit)

fun module(declarations: ModuleDefinition.() -> Unit) = Module(declarations)
