/*
 * Two LiveData classes connect EventBus to observers: each is subscribed to the bus only while it
 * has active observers, and sets each event it receives as its value on the main thread.
 */
package photos.auth

import androidx.lifecycle.LiveData
import authevent.GoogleAuthEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import playevent.GooglePlayResultEvent

/**
 * Emits each [GoogleAuthEvent] posted while it is active.
 */
internal class AuthEventLiveData(private val eventBus: EventBus) : LiveData<GoogleAuthEvent>() {
  /**
   * Unregistering when inactive stops the bus from holding this object, but events posted in the
   * meantime are not delivered.
   */
  override fun onActive() = eventBus.register(this)

  override fun onInactive() = eventBus.unregister(this)

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: GoogleAuthEvent) {
    value = event
  }
}

/**
 * Emits each [GooglePlayResultEvent] posted while it is active.
 */
internal class PlayEventLiveData(private val eventBus: EventBus) : LiveData<GooglePlayResultEvent>() {
  override fun onActive() = eventBus.register(this)

  override fun onInactive() = eventBus.unregister(this)

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: GooglePlayResultEvent) {
    value = event
  }
}
