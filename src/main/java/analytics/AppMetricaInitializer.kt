/*
 * Turns on AppMetrica analytics for the whole application, using a config built from the given API
 * key and nothing else.
 */
package analytics

import android.app.Application
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

/**
 * Starts AppMetrica with the key that the config carries.
 */
object AppMetricaInitializer {
    fun init(application: Application, apiKey: String) {
        AppMetrica.activate(application, AppMetricaConfig.newConfigBuilder(apiKey).build())
    }
}
