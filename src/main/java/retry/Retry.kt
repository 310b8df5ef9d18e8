package retry

import java.io.IOException
import kotlinx.coroutines.delay

/**
 * Runs [block], again after each IOException (handed to [onError]) with a delay that starts at one
 * second and doubles; gives up with null once the next delay would pass [maxDelay].
 */
suspend fun <T> retryWithBackoff(maxDelay: Long, onError: (Throwable) -> Unit, block: suspend () -> T): T? {
  var delayMs = 1000L
  while (true) {
    try {
      return block()
    } catch (e: IOException) {
      onError(e)
    }
    if (delayMs > maxDelay) return null
    delay(delayMs)
    delayMs = if (delayMs > Long.MAX_VALUE / 2) Long.MAX_VALUE else delayMs * 2
  }
}
