// A stand-in for the AppMetrica analytics SDK (io.appmetrica.analytics), which can't be had here.
// Only the members that the app calls; activate keeps what it was activated with.
package io.appmetrica.analytics

import android.content.Context

object AppMetrica {
    /** The config of the last activate call, null before any. */
    var activatedConfig: AppMetricaConfig? = null

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        activatedConfig = config
    }
}
