/*
 * Turns Play Services state and Google sign-in state into PlayStatus and AuthStatus values.
 * checkPlayServices maps a status code from the injected lookups to an available status or to an
 * error with a title and message. Some errors also carry an action, whose intent opens
 * GooglePlayActivity when a resolution exists. fetchAuthStatus first needs a signed-in account
 * holding every scope in REQUIRED_SCOPES. It then requests an OAuth token on the IO dispatcher
 * through retryWithBackoff, and ErrorReporter logs each error passed to it.
 */
package photos.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.valvotia.android.apps.music.google.app.GoogleAuthActivity
import com.valvotia.android.apps.music.google.app.GooglePlayActivity
import authstatus.AuthStatus
import playstatus.PlayStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retry.retryWithBackoff
import timber.log.Timber
import java.io.IOException

/**
 * Checks Play Services availability and retrieves the Google Photos auth status.
 */
public class GooglePhotosAuth(
  /** Application context. */
  private val context: Context,
  /** Play Services lookups. */
  private val playServices: ResourceIds = ResourceIds()
) {

  public fun checkPlayServices(): PlayStatus {
    val statusCode = playServices.statusLookup(context)
    return when (statusCode) {
      ConnectionResult.SUCCESS -> PlayStatus.available()
      ConnectionResult.SERVICE_MISSING -> PlayStatus.error(
          StatusStrings.playServicesMissingTitle, StatusStrings.playServicesMissingMessage,
          StatusStrings.playServicesMissingAction,
          statusCode.resolveIntent()
      )
      ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> PlayStatus.error(
          StatusStrings.playServicesUpdateTitle, StatusStrings.playServicesUpdateMessage,
          StatusStrings.playServicesUpdateAction,
          statusCode.resolveIntent()
      )
      ConnectionResult.SERVICE_DISABLED -> PlayStatus.error(
          StatusStrings.playServicesDisabledTitle, StatusStrings.playServicesDisabledMessage,
          StatusStrings.playServicesDisabledAction,
          statusCode.resolveIntent()
      )
      // Invalid and updating states get no action label or intent, unlike the missing, update,
      // disabled and permission cases.
      ConnectionResult.SERVICE_INVALID -> PlayStatus.error(
          StatusStrings.playServicesInvalidTitle, StatusStrings.playServicesInvalidMessage
      )
      ConnectionResult.SERVICE_UPDATING -> PlayStatus.error(
          StatusStrings.playServicesUpdatingTitle, StatusStrings.playServicesUpdatingMessage
      )
      ConnectionResult.SERVICE_MISSING_PERMISSION -> PlayStatus.error(
          StatusStrings.playServicesPermissionTitle, StatusStrings.playServicesPermissionMessage,
          StatusStrings.playServicesPermissionAction,
          statusCode.resolveIntent()
      )
      else -> PlayStatus.error(
          StatusStrings.playServicesMissingTitle, StatusStrings.playServicesMissingMessage
      )
    }
  }

  public suspend fun fetchAuthStatus(): AuthStatus {
    val signInAccount = findAccountWithScopes()
        ?: return AuthStatus.failure(
            StatusStrings.signInRequiredTitle, StatusStrings.signInRequiredMessage,
            StatusStrings.signInRequiredAction,
            GoogleAuthActivity.createSignInIntent(context)
        )
    // A sign-in account without an Android Account throws IllegalArgumentException here instead of
    // returning a failure status.
    val playServicesAccount = requireNotNull(signInAccount.account) {
      "GoogleSignInAccount does't have an Android Account: did you forget to request Email scope?"
    }
    // fetchToken rethrows IOException so retryWithBackoff sees it. The two auth exception types
    // are turned into returned statuses instead. If the retry call yields null, the
    // sign-in-required failure is returned.
    return retryWithBackoff(maxDelay = Long.MAX_VALUE, onError = ErrorReporter()) {
      // The token lookup runs on Dispatchers.IO, which keeps it off the caller's dispatcher.
      withContext(Dispatchers.IO) {
        fetchToken(signInAccount, playServicesAccount)
      }
    } ?: AuthStatus.failure(
        StatusStrings.signInRequiredTitle, StatusStrings.signInRequiredMessage,
        StatusStrings.signInRequiredAction,
        GoogleAuthActivity.createSignInIntent(context)
    )
  }

  private fun findAccountWithScopes(): GoogleSignInAccount? {
    val account = playServices.accountLookup(context) ?: return null
    // Granted scopes are compared as strings, so an account that granted only "email" yields null
    // and is handled as not signed in.
    if (account.grantedScopes.map { it.toString() }
            .containsAll(requiredScopes())) {
      return account
    }
    return null
  }

  @Throws(IOException::class)
  private fun fetchToken(
    signInAccount: GoogleSignInAccount,
    playServicesAccount: Account
  ): AuthStatus? {
    try {
      val authorizerParams = requiredScopes().joinToString(
          prefix = "oauth2:",
          separator = " "
      )
      val token = playServices.tokenLookup(context, playServicesAccount, authorizerParams)
      return AuthStatus.success(signInAccount, token)
    } catch (e: UserRecoverableAuthException) {
      // The exception's recovery intent is wrapped in the sign-in intent so the user can resolve
      // the problem and try again.
      return AuthStatus.failure(
          StatusStrings.authRecoveryTitle, StatusStrings.authRecoveryMessage,
          StatusStrings.authRecoveryAction,
          GoogleAuthActivity.createSignInIntent(context, e.intent)
      )
    } catch (e: GoogleAuthException) {
      // UserRecoverableAuthException is a subclass of GoogleAuthException, so it must be caught
      // first. Other auth errors give a failure with no action.
      return AuthStatus.failure(StatusStrings.authErrorTitle, StatusStrings.authErrorMessage)
    } catch (e: IOException) {
      throw e
    }
  }

  private inner class ErrorReporter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
      Timber.e(error)
    }
  }

  private fun Int.resolveIntent(): Intent? {
    // A null resolution means this status code has no recovery screen, so the error carries no
    // action intent.
    val resolution = playServices.intentLookup(context, this, null)
    if (resolution != null) {
      return GooglePlayActivity.createIntent(context, resolution)
    }
    return null
  }

  public companion object {
    private val REQUIRED_SCOPES: Set<String> = setOf(
        "email",
        "https://www.googleapis.com/auth/photoslibrary.readonly"
    )

    /**
     * One scope set is shared by the account scope check and the token request string.
     */
    public fun requiredScopes(): Set<String> = REQUIRED_SCOPES
  }
}
