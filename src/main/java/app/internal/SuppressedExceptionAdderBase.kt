/*
 * Attaches one throwable to another as suppressed, looking the method up by reflection on each
 * call.
 */
package app.internal

/**
 * The fallback below API 19: calls Throwable.addSuppressed by reflection where the method exists,
 * and does nothing where it does not.
 */
open class SuppressedExceptionAdderBase {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val method = try {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
        } catch (e: NoSuchMethodException) {
            null
        }
        // Null when the method is missing, so the call is skipped.
        method?.invoke(cause, exception)
    }
}
