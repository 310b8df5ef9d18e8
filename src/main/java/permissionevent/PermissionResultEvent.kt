package permissionevent

/**
 * Posted (sticky) when a runtime permission request has finished. Each one is a new instance, so
 * listeners that skip an equal value still see it.
 */
class PermissionResultEvent private constructor() {
  companion object {
    fun create(): PermissionResultEvent = PermissionResultEvent()
  }
}
