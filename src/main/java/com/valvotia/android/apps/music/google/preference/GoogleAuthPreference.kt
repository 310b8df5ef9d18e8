/*
 * Shows the Google Photos sign-in status as a settings entry and acts on it when tapped. While the
 * preference is attached to a hierarchy it observes the auth status stream, and each new status
 * calls notifyChanged so that title, summary and enabled state are read again. Summary, enabled
 * flag and click action are all worked out from the latest status value at call time. A signed-in
 * status shows the account email and opens sign-out. An error with a recovery shows the recovery
 * action text and launches its intent. Any other status shows a loading text and disables the
 * entry.
 */
package com.valvotia.android.apps.music.google.preference

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.lifecycle.Observer
import androidx.preference.Preference
import authstatus.AuthStatus
import com.valvotia.android.apps.music.google.app.GoogleAuthActivity
import jp.welmerex.ValvoTia.R
import photos.auth.GooglePhotosAuth
import photos.auth.observeAuthStatus

internal open class GoogleAuthPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.googleAuthPreferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    private val client by lazy { GooglePhotosAuth(context) }
    /**
     * Reading client here creates the lazy client during construction rather than on first use.
     */
    private val stateData = client.observeAuthStatus()
    /**
     * One observer instance is kept so that onDetached() removes exactly what onAttached()
     * registered.
     */
    private val stateObserver = Observer<AuthStatus> { onStateChanged(it) }

    private fun onStateChanged(state: AuthStatus) {
        // Makes the preference framework read getSummary() and isEnabled() again for the new
        // status.
        notifyChanged()
    }

    override fun onAttached() {
        super.onAttached()
        // observeForever is not tied to a lifecycle, so this registration stays until the matching
        // removeObserver in onDetached().
        stateData.observeForever(stateObserver)
    }

    override fun onDetached() {
        super.onDetached()
        stateData.removeObserver(stateObserver)
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.google_auth_preference_title)
    }

    /**
     * For an error, the recovery action's label takes priority, and the error description is used
     * only when there is no recovery or it has no action.
     */
    override fun getSummary(): CharSequence {
        val state = stateData.value
        return when (state) {
            is AuthStatus.SignedIn -> context.getString(R.string.google_auth_preference_summary, state.account.email)
            is AuthStatus.Error -> state.error.recovery?.action?.let { context.getString(it) } ?: context.getString(state.error.description)
            else -> context.getString(R.string.google_auth_preference_summary_loading)
        }
    }

    override fun isEnabled(): Boolean {
        val state = stateData.value
        // True only in the two states where onClick() can look up an intent; loading and other
        // states return false.
        return state is AuthStatus.SignedIn || (state is AuthStatus.Error && state.error.recovery != null)
    }

    override fun onClick() {
        val state = stateData.value
        val intent: Intent? = when (state) {
            is AuthStatus.SignedIn -> GoogleAuthActivity.createSignOutIntent(context)
            is AuthStatus.Error -> state.error.recovery?.intent
            else -> null
        }
        // A null intent, as for a loading status, leaves the tap with no effect.
        if (intent != null) context.startActivity(intent)
    }
}
