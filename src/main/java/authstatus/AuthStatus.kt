package authstatus

import android.content.Intent
import app.recovery.Problem
import app.recovery.ProblemFactoryKt
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * The Google Photos authorisation: being checked, signed in with a token, or the problem that
 * stops it (string resource ids, with a way to fix it when there is one).
 */
sealed class AuthStatus {
  object Pending : AuthStatus()

  data class SignedIn(val account: GoogleSignInAccount, val token: String) : AuthStatus()

  data class Error(val error: Problem) : AuthStatus()

  companion object {
    fun pending(): AuthStatus = Pending

    fun success(account: GoogleSignInAccount, token: String): AuthStatus = SignedIn(account, token)

    fun failure(title: Int, message: Int, action: Int? = null, intent: Intent? = null): AuthStatus =
        Error(ProblemFactoryKt.createProblem(title, message, action, intent))

    fun fromProblem(problem: Problem): AuthStatus = Error(problem)
  }
}
