/*
 * Checks GooglePhotosAuth against the device's package manager and a local sign-in activity. Play
 * services status is read three times: with the package absent, installed but disabled, and
 * enabled. Auth status is read before any sign-in, after a sign-in with only "email", and after a
 * sign-in with every required scope. A failed status carries a string resource for its description
 * and a recovery whose intent action is asserted.
 */
package photos.auth

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import authstatus.AuthStatus
import com.google.android.gms.auth.api.signin.LocalAccount
import com.google.android.gms.auth.api.signin.SignInActivity
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playstatus.PlayStatus

@RunWith(RobolectricTestRunner::class)
class GooglePhotosAuthTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One instance per test; what changes between calls is only the package manager and the
     * sign-ins the test performs.
     */
    private val auth = GooglePhotosAuth(app)

    /**
     * Adds the Play services package with the given enabled flag; the test calls it again to move
     * from disabled to enabled.
     */
    private fun installPlayServices(enabled: Boolean) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName; it.enabled = enabled }
        })

    private fun signIn(vararg scopes: String) {
        // Building and setting up SignInActivity with the scopes is how the test grants them
        // before the next status check.
        Robolectric.buildActivity(SignInActivity::class.java, SignInActivity.createIntent(app, arrayOf(*scopes))).setup()
    }

    /**
     * Casts first, so a status of the wrong kind fails the test with a ClassCastException.
     */
    private fun PlayStatus.assertFailed(message: Int, action: Int) {
        val problem = (this as PlayStatus.Failed).problem
        assertEquals(message, problem.description)
        assertEquals(action, problem.recovery.action)
        // Both Play services failures recover through the same resolution action.
        assertEquals("com.valvotia.android.apps.music.google.action.GOOGLE_PLAY_RESOLUTION", problem.recovery.intent.action)
    }

    private fun AuthStatus.assertSignInRequired() {
        val problem = (this as AuthStatus.Error).error
        assertEquals(R.string.sign_in_required_message, problem.description)
        assertEquals("com.valvotia.android.apps.music.google.action.GOOGLE_SIGN_IN", problem.recovery.intent.action)
    }

    @Test
    fun playServicesStatusFollowsThePackageOnTheDevice() {
        auth.checkPlayServices().assertFailed(R.string.play_services_missing_message, R.string.play_services_missing_action)
        installPlayServices(enabled = false)
        auth.checkPlayServices().assertFailed(R.string.play_services_disabled_message, R.string.play_services_disabled_action)
        installPlayServices(enabled = true)
        assertSame(PlayStatus.Available, auth.checkPlayServices())
    }

    @Test
    fun authStatusAsksToSignInUntilEveryScopeIsGranted() = runBlocking {
        auth.fetchAuthStatus().assertSignInRequired()
        signIn("email")
        // Granting only "email" still requires sign-in, because not every required scope is
        // granted.
        auth.fetchAuthStatus().assertSignInRequired()
        signIn(*GooglePhotosAuth.requiredScopes().toTypedArray())
        val status = auth.fetchAuthStatus() as AuthStatus.SignedIn
        assertEquals("user@localhost", status.account.email)
        // The signed-in status carries the same token that LocalAccount gives for this app.
        assertEquals(LocalAccount.token(app), status.token)
    }
}
