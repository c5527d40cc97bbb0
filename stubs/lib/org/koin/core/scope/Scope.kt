// Stand-in for Koin 1.x: no registry reachable here serves Koin 1.x (only 2.x and later, with another API).
// Written from this app's callers; only the members they use.
package org.koin.core.scope

/** Only named as the type of an absent scope (`Scope?`, always null here). */
class Scope
