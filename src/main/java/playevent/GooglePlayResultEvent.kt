package playevent

/**
 * Posted when a Google Play services resolution has finished. Each one is a new instance, so
 * listeners that skip an equal value still see it.
 */
class GooglePlayResultEvent private constructor() {
  companion object {
    fun create(): GooglePlayResultEvent = GooglePlayResultEvent()
  }
}
