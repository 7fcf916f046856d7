package app.ui

/**
 * Each subtype fixes its unused type parameter to Any.
 */
sealed class Resource<D, E>(
    private val isLoading: Boolean = false,
    val data: D? = null,
    val errorMessage: String? = null,
    val errorType: E? = null
) {
    object Idle: Resource<Any, Any>()
    class Success<D>(data: D): Resource<D, Any>(data = data)
    class Failure<E>(errorMessage: String, errorType: E): Resource<Any, E>(errorMessage = errorMessage, errorType = errorType)
}
