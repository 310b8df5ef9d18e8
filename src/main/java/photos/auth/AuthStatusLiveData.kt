package photos.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import authstatus.AuthStatus
import playstatus.PlayStatus
import org.greenrobot.eventbus.EventBus
import livedata.computedLiveData

/**
 * Creates a liveData which resolves to the most recent auth status, rechecked whenever the
 * play status changes or an auth event is posted.
 */
public fun GooglePhotosAuth.observeAuthStatus(
  /** EventBus instance. */
  eventBus: EventBus = EventBus.getDefault()
): LiveData<AuthStatus> {
  val result: MediatorLiveData<AuthStatus> = MediatorLiveData()

  // Both play status changes and auth events trigger a fresh token fetch.
  val sources = listOf(
      observePlayStatus(eventBus).switchMap { status ->
        when (status) {
          is PlayStatus.Available -> getAuthLiveData(this)
          is PlayStatus.Failed -> MutableLiveData<AuthStatus>().apply {
            // A failed play status becomes an auth status without any token fetch.
            value = AuthStatus.fromProblem(status.problem)
          }
        }
      },
      AuthEventLiveData(eventBus).switchMap {
        getAuthLiveData(this)
      }
  )
  sources.forEach { source ->
    result.addSource(source) { result.value = it }
  }
  // Drops repeated equal statuses, e.g. when both sources settle on the same result.
  return result.distinctUntilChanged()
}

/**
 * Creates a liveData which resolves to the most recent status of the available
 * play services, rechecked whenever a play event is posted.
 */
public fun GooglePhotosAuth.observePlayStatus(
  eventBus: EventBus
): LiveData<PlayStatus> {
  val result = MediatorLiveData<PlayStatus>()
  // Checks once at start, then again on every play event.
  val sources = listOf(
      computedLiveData(post = true) { checkPlayServices() },
      PlayEventLiveData(eventBus).map { checkPlayServices() }
  )
  sources.forEach { source ->
    result.addSource(source) { result.value = it }
  }
  return result.distinctUntilChanged()
}

/**
 * Emits a pending status, then the fetched auth status.
 */
private fun getAuthLiveData(s: GooglePhotosAuth): LiveData<AuthStatus> = liveData {
  // Pending is emitted first so observers see a loading state while the fetch runs.
  emit(AuthStatus.pending())
  emit(s.fetchAuthStatus())
}
