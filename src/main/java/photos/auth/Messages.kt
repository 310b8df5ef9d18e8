package photos.auth

import jp.welmerex.ValvoTia.R

/**
 * Texts shown by the Google activities.
 */
object Messages {
  val activityNotFound = R.string.message_activity_not_found
}
