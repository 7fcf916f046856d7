/*
 * Writes messages to Timber's debug log through one shared instance.
 */
package logging

import timber.log.Timber

class AnalyticsLogger {

    fun log(message: String?) {
        Timber.d("%s", message)
    }

    companion object {
        val instance = AnalyticsLogger()
    }
}
