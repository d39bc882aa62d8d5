/*
 * Error extends RequestResult<Nothing>, so with out variance one Error fits a result of any type.
 */
package unnamed

/**
 * The outcome of a request to the server: its [data] on success, the [exception] otherwise.
 */
sealed class RequestResult<out T> {
    class Success<out T>(val data: T) : RequestResult<T>()
    class Error(val exception: Exception) : RequestResult<Nothing>()
}
