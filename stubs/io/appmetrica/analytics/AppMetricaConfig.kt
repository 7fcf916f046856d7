// A stand-in for the AppMetrica analytics SDK's config (io.appmetrica.analytics), which can't be
// had here. Only the members that the app calls; it keeps the key it was built with.
package io.appmetrica.analytics

class AppMetricaConfig private constructor(val apiKey: String) {

    class Builder internal constructor(private val apiKey: String) {
        fun build() = AppMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
