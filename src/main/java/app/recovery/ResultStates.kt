package app.recovery

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/** The outcome of an operation: a [SuccessResult] holding its value, or an [OperationFailure]. */
interface ResultState<out T>

/** A failed operation and the error that ended it. */
data class OperationFailure(val error: Throwable) : ResultState<Nothing>

object CoroutineRunner {
    /**
     * Runs [block] and wraps its value in a [SuccessResult]; an exception it throws becomes an
     * [OperationFailure]. Cancellation is passed on, not wrapped.
     */
    suspend fun <T> run(block: suspend () -> T): ResultState<T> =
        try {
            SuccessResult(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            OperationFailure(e)
        }
}

/**
 * [LoadState.Loading] first, then a [LoadState.Success] for each value; an error ends the flow
 * with a [LoadState.Failure].
 */
@Suppress("UNCHECKED_CAST")
fun <T> Flow<T>.toLoadState(): Flow<LoadState<T>> =
    map<T, LoadState<T>> { LoadState.Success(it) }
        .onStart { emit(LoadState.Loading.INSTANCE as LoadState<T>) }
        .catch { emit(LoadState.Failure(it, Channel(Channel.CONFLATED)) as LoadState<T>) }
