package playstatus

import android.content.Intent
import app.recovery.Problem
import app.recovery.ProblemFactoryKt

/**
 * Whether Google Play services can be used, or the problem that stops it (string resource ids,
 * with a way to fix it when there is one).
 */
sealed class PlayStatus {
  object Available : PlayStatus()

  data class Failed(val problem: Problem) : PlayStatus()

  companion object {
    fun available(): PlayStatus = Available

    fun error(title: Int, message: Int, action: Int? = null, intent: Intent? = null): PlayStatus =
        Failed(ProblemFactoryKt.createProblem(title, message, action, intent))
  }
}
