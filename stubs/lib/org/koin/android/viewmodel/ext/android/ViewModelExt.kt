// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.android.viewmodel.ext.android

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.KoinContext

/** The owner's (activity's or fragment's) view model of type T, built by Koin if its ViewModelStore has none. */
inline fun <reified T : ViewModel> ViewModelStoreOwner.viewModel(): Lazy<T> = lazy { storedViewModel(this, T::class.java) }

/** The view model of type T kept by the fragment's activity. */
inline fun <reified T : ViewModel> Fragment.sharedViewModel(): Lazy<T> = lazy { storedViewModel(requireActivity(), T::class.java) }

@PublishedApi
internal fun <T : ViewModel> storedViewModel(owner: ViewModelStoreOwner, clazz: Class<T>): T =
    ViewModelProvider(owner, object : ViewModelProvider.Factory {
        override fun <V : ViewModel> create(modelClass: Class<V>): V = KoinContext.get(modelClass.kotlin)
    }).get(clazz)
