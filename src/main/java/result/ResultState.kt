/*
 * Emitted once per call: a success whose data may be null, a parsed error body, or a caught
 * exception.
 */
package result

import response.ErrorModel

/** The outcome of one gateway call. */
sealed class ResultState<out T> {
    data class SuccessState<out T>(val data: T) : ResultState<T>()
    data class ErrorState(val error: ErrorModel) : ResultState<Nothing>()
    data class ExceptionState(val exception: Exception) : ResultState<Nothing>()
}
