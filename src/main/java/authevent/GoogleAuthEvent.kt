package authevent

/**
 * Posted when a Google sign-in or sign-out has finished. Each one is a new instance, so
 * listeners that skip an equal value still see it.
 */
class GoogleAuthEvent private constructor() {
  companion object {
    fun create(): GoogleAuthEvent = GoogleAuthEvent()
  }
}
