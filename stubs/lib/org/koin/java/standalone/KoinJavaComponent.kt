// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.java.standalone

import org.koin.core.KoinContext

/** Java access: `KoinJavaComponent.get(X.class)`. */
object KoinJavaComponent {
    @JvmStatic
    fun <T : Any> get(clazz: Class<T>): T = KoinContext.get(clazz.kotlin)
}
