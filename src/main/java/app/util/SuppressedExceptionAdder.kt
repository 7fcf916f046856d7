/*
 * Attaches one throwable to another as suppressed, using Throwable.addSuppressed when the Android
 * SDK level is 19 or higher, or is unknown, and the base class's method otherwise.
 */
package app.util

import app.internal.SuppressedExceptionAdderBase

open class SuppressedExceptionAdder: SuppressedExceptionAdderBase() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19))
            cause.addSuppressed(exception)
        else
            super.addSuppressed(cause, exception)
    }

    // An unknown SDK version (not running on Android) counts as new enough
    private fun isSdkAtLeast(version: Int) = with(SdkVersion.sdkInt) {
        this == null || this >= version
    }

    private object SdkVersion {
        /**
         * Read once by reflection, so the class also loads off Android. A failed lookup, a non-Int
         * value or a value of zero or less all give null.
         */
        val sdkInt: Int? = try {
            val cls = Class.forName("android.os.Build\$VERSION")
            val field = cls.getField("SDK_INT")
            (field[null] as? Int)?.let { if (it > 0) it else null }
        } catch (ex: Throwable) {
            null
        }
    }
}
