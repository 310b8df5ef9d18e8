/*
 * String resource ids for the texts shown for each Play services or sign-in status. They are
 * grouped by status as title, message and, for some statuses, an action label.
 */
package photos.auth

import jp.welmerex.ValvoTia.R

/**
 * The texts of the Play services and sign-in statuses: title, message and action.
 */
object StatusStrings {
  /**
   * Each group of ids shares a prefix that names its status; a group with no Action entry supplies
   * no action text.
   */
  val playServicesMissingTitle = R.string.play_services_missing_title
  val playServicesMissingMessage = R.string.play_services_missing_message
  val playServicesMissingAction = R.string.play_services_missing_action
  val playServicesUpdateTitle = R.string.play_services_update_title
  val playServicesUpdateMessage = R.string.play_services_update_message
  val playServicesUpdateAction = R.string.play_services_update_action
  val playServicesDisabledTitle = R.string.play_services_disabled_title
  val playServicesDisabledMessage = R.string.play_services_disabled_message
  val playServicesDisabledAction = R.string.play_services_disabled_action
  /**
   * Neither this group nor the updating group below it has an action entry.
   */
  val playServicesInvalidTitle = R.string.play_services_invalid_title
  val playServicesInvalidMessage = R.string.play_services_invalid_message
  val playServicesUpdatingTitle = R.string.play_services_updating_title
  val playServicesUpdatingMessage = R.string.play_services_updating_message
  val playServicesPermissionTitle = R.string.play_services_permission_title
  val playServicesPermissionMessage = R.string.play_services_permission_message
  val playServicesPermissionAction = R.string.play_services_permission_action
  val signInRequiredTitle = R.string.sign_in_required_title
  val signInRequiredMessage = R.string.sign_in_required_message
  val signInRequiredAction = R.string.sign_in_required_action
  val authRecoveryTitle = R.string.auth_recovery_title
  val authRecoveryMessage = R.string.auth_recovery_message
  val authRecoveryAction = R.string.auth_recovery_action
  /**
   * This last group has only a title and a message.
   */
  val authErrorTitle = R.string.auth_error_title
  val authErrorMessage = R.string.auth_error_message
}
