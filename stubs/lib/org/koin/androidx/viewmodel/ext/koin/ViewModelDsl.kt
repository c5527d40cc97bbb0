// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.androidx.viewmodel.ext.koin

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

/** A view model definition builds a new instance each time; the owner's ViewModelStore keeps it (see viewModel()). */
inline fun <reified T : ViewModel> ModuleDefinition.viewModel(noinline definition: (ParameterList) -> T) =
    factory(definition)
