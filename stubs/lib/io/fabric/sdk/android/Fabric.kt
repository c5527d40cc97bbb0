// Stand-in for Fabric (io.fabric.sdk.android): not served by any registry reachable here.
// Written from this app's callers; only the members they use. It records that it was started and logs it.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics

object Fabric {
    private var initialized = false

    @JvmStatic
    fun with(context: Context, vararg kits: Crashlytics): Fabric {
        // Kits are not started; real Fabric initialises each one.
        initialized = true
        Log.i("Fabric", "started with ${kits.size} kit(s) for ${context.packageName}")
        return this
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
