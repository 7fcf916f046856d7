package app.ui

/**
 * Both type parameters are covariant and each subtype fixes its unused one to Nothing, so Idle,
 * Success and Failure all fit a Resource<D, E> of any D and E.
 */
sealed class Resource<out D, out E>(
    private val isLoading: Boolean = false,
    val data: D? = null,
    val errorMessage: String? = null,
    val errorType: E? = null
) {
    object Idle: Resource<Nothing, Nothing>()
    class Success<D>(data: D): Resource<D, Nothing>(data = data)
    class Failure<E>(errorMessage: String, errorType: E): Resource<Nothing, E>(errorMessage = errorMessage, errorType = errorType)
}
