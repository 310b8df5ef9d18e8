/*
 * Runs Google sign-in or sign-out for other screens, chosen by the launching intent's action, and
 * finishes without animation afterwards. Sign-out first shows a confirmation dialog;
 * confirmSignOut takes the answer and, if it is positive, signs out through the lazily built
 * sign-in client. Sign-in launches either a caller-supplied intent or the client's own sign-in
 * intent. Completed flows post a GoogleAuthEvent created without arguments, so listeners must read
 * the account state themselves.
 */
package com.valvotia.android.apps.music.google.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.activityutil.ActivityUtilsKt.finishWithoutAnimation
import authevent.GoogleAuthEvent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import org.greenrobot.eventbus.EventBus
import photos.auth.GooglePhotosAuth
import photos.auth.Messages
import signout.SignOutDialogFragment

class GoogleAuthActivity : AppCompatActivity() {
    private val eventBusLazy = lazy { EventBus.getDefault() }
    private val eventBus by eventBusLazy
    /**
     * Built on first use with the scopes GooglePhotosAuth requires; requestScopes takes one Scope
     * plus a vararg, so {a, b, c} becomes Scope(a) and [Scope(b), Scope(c)]. With no scopes, none
     * are requested.
     */
    private val signInClientLazy = lazy {
        val builder = GoogleSignInOptions.Builder()
        val scopes: Set<String> = GooglePhotosAuth.requiredScopes()
        if (!scopes.isEmpty()) {
            val itr = scopes.iterator()
            val firstScope: String = itr.next()
            val restScopes: Set<String> = scopes - firstScope
            builder.requestScopes(Scope(firstScope), *restScopes.map { Scope(it) }.toTypedArray())
        }

        GoogleSignIn.getClient(this, builder.build())
    }
    private val googleSignInClient by signInClientLazy

    fun confirmSignOut(positiveResult: Boolean) {
        if (positiveResult) {
            // The listener fires on success or failure, so the screen finishes once the sign-out
            // task ends either way.
            googleSignInClient.signOut().addOnCompleteListener { postSignOutAndFinish(this) }
        } else {
            finishWithoutAnimation(this)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing or unknown action throws, so callers must build the intent with the factory
        // methods below.
        when (intent?.action) {
            ACTION_GOOGLE_SIGN_OUT -> showSignOutDialog()
            ACTION_GOOGLE_SIGN_IN -> startSignIn()
            else -> throw IllegalArgumentException("Unsupported action: ${intent?.action}")
        }
    }

    private fun showSignOutDialog() {
        // After recreation the fragment manager restores the existing dialog, so the tag check
        // keeps a second one from being added.
        if (supportFragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
            SignOutDialogFragment().show(supportFragmentManager, DIALOG_TAG)
        }
    }

    private fun startSignIn() {
        // A supplied intent takes precedence; createSignInIntent with no intent stores a null
        // extra, which falls back to the client's own intent.
        val signInIntent = intent.getParcelableExtra<Intent>(EXTRAS_INTENT)
                ?: googleSignInClient.signInIntent
        if (signInIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN)
        } else {
            Toast.makeText(this, Messages.activityNotFound, Toast.LENGTH_SHORT).show()
            finishWithoutAnimation(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode and data are ignored; the event fires whether sign-in succeeded or was
        // cancelled.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            eventBus.post(GoogleAuthEvent.create())
            finishWithoutAnimation(this)
        }
    }

    companion object {
        private const val DIALOG_TAG = "com.valvotia.android.apps.music.google.app.GoogleAuthActivity.DIALOG"
        private const val RC_GOOGLE_SIGN_IN = 2891

        private const val EXTRAS_INTENT = "com.valvotia.android.apps.music.google.app.GoogleAuthActivity.EXTRAS_INTENT"
        private const val ACTION_GOOGLE_SIGN_OUT = "com.valvotia.android.apps.music.google.action.GOOGLE_SIGN_OUT"
        private const val ACTION_GOOGLE_SIGN_IN = "com.valvotia.android.apps.music.google.action.GOOGLE_SIGN_IN"

        fun createSignInIntent(context: Context, intent: Intent? = null): Intent =
                Intent(ACTION_GOOGLE_SIGN_IN)
                        .setPackage(context.packageName)
                        .putExtra(EXTRAS_INTENT, intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        fun createSignOutIntent(context: Context): Intent =
                Intent(ACTION_GOOGLE_SIGN_OUT)
                        .setPackage(context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        /**
         * Lives in the companion, so it takes the activity to reach that activity's private event
         * bus.
         */
        private fun postSignOutAndFinish(activity: GoogleAuthActivity) {
            activity.eventBus.post(GoogleAuthEvent.create())
            finishWithoutAnimation(activity)
        }
    }
}
