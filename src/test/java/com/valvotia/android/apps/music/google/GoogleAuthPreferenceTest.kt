/*
 * Exercises the Google account row of the main settings screen through a sign-in and a sign-out.
 * Each click on the row starts GoogleAuthActivity, which the test creates from the recorded
 * intent. Sign-in completes when the sign-in screen returns RESULT_OK, and sign-out when the
 * confirmation dialog is accepted. After each step the test waits for the row's summary with
 * awaitSummary.
 */
package com.valvotia.android.apps.music.google

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.auth.api.signin.SignInActivity
import com.valvotia.android.apps.music.google.app.GoogleAuthActivity
import com.valvotia.android.apps.music.ui.preference.main.MainPreferenceActivity
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAuthPreferenceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until the row's summary is [expected] (the token is fetched on IO). */
    private fun Preference.awaitSummary(expected: String) {
        // Tries up to 200 rounds, about 10 ms each. If the summary never matches, the final
        // assertEquals reports the last value seen.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (summary == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, summary)
    }

    /** GoogleAuthActivity for the intent the row started, run as Android would. */
    private fun startedAuthActivity(): GoogleAuthActivity {
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(GoogleAuthActivity::class.java, intent).setup().get()
    }

    @Test
    fun theGoogleRowSignsInAndOut() {
        // A package with this name is registered with the package manager, so code that looks it
        // up finds it installed. Its ApplicationInfo carries the same package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        })
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        val root = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // Each top-level preference is cast to PreferenceGroup and its children are flattened, so
        // the row is found one level down. A top-level item that is not a group would fail the
        // cast.
        val row = (0 until root.preferenceScreen.preferenceCount).map { root.preferenceScreen.getPreference(it) }
            .flatMap { (it as androidx.preference.PreferenceGroup).let { g -> (0 until g.preferenceCount).map(g::getPreference) } }
            .first { it.title == "Google account" }
        row.awaitSummary("Sign in")

        row.performClick()
        val signIn = startedAuthActivity()
        // GoogleAuthActivity starts the sign-in screen for a result. The test creates that screen
        // from the same intent, then feeds RESULT_OK with an empty Intent back to
        // GoogleAuthActivity.
        val screen = shadowOf(signIn).nextStartedActivityForResult
        Robolectric.buildActivity(SignInActivity::class.java, screen.intent).setup()
        shadowOf(signIn).receiveResult(screen.intent, Activity.RESULT_OK, Intent())
        row.awaitSummary("Signed in as user@localhost")

        row.performClick()
        val signOut = startedAuthActivity()
        // While signed in, the click starts a new GoogleAuthActivity that holds exactly one
        // DialogFragment; confirming it brings the summary back to Sign in.
        val dialog = signOut.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (dialog.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        row.awaitSummary("Sign in")
    }
}
