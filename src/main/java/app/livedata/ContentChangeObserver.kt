/*
 * Forwards each content change notification into a coroutine producer as a Unit signal, sending
 * nothing once its channel is closed for sending.
 */
package app.livedata

import android.database.ContentObserver
import android.os.Handler
import kotlinx.coroutines.channels.ProducerScope

class ContentChangeObserver(
    private val producer: ProducerScope<Unit>,
    handler: Handler
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        if (!producer.isClosedForSend) {
            producer.trySend(Unit)
        }
    }
}
