/*
 * Wraps Play services calls, one per lookup, so callers reach availability, the last signed-in
 * account, an OAuth token and a resolution intent through one object.
 */
package photos.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.GoogleApiAvailability

/**
 * The Play services lookups of [GooglePhotosAuth]: availability status, signed-in account, OAuth
 * token and the resolution of a status.
 */
class ResourceIds {
  fun statusLookup(context: Context): Int =
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)

  fun accountLookup(context: Context): GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)

  /**
   * GoogleAuthUtil.getToken blocks on network work and throws on failure, so it has to run off the
   * main thread.
   */
  fun tokenLookup(context: Context, account: Account, scope: String): String =
      GoogleAuthUtil.getToken(context, account, scope)

  fun intentLookup(context: Context, errorCode: Int, trackingSource: String?): Intent? =
      GoogleApiAvailability.getInstance().getErrorResolutionIntent(context, errorCode, trackingSource)
}
