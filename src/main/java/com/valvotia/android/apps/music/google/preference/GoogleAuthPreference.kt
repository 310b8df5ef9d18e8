package com.valvotia.android.apps.music.google.preference

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import androidx.lifecycle.Observer
import androidx.preference.Preference
import authstatus.AuthState
import com.valvotia.android.apps.music.google.app.GoogleAuthActivity
import photos.auth.GooglePhotosAuth
import photos.auth.R
import photos.auth.observeAuthStatus

internal open class GoogleAuthPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.googleAuthPreferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Forced during construction, because the stateData initializer below reads it.
     */
    private val client by lazy { GooglePhotosAuth(context) }
    private val stateData = client.observeAuthStatus()
    /**
     * One observer instance is kept so that a0() removes exactly what U() registered.
     */
    private val stateObserver = Observer<AuthState> { onStateChanged(it) }

    private fun onStateChanged(state: AuthState) {
        R()
    }

    override fun U() {
        super.U()
        // observeForever is not tied to a lifecycle, so this registration stays until the matching
        // removeObserver in a0().
        stateData.observeForever(stateObserver)
    }

    override fun a0() {
        super.a0()
        stateData.removeObserver(stateObserver)
    }

    override fun getTitle(): CharSequence {
        return context.getString(R.string.google_auth_preference_title)
    }

    override fun getSummary(): CharSequence {
        // Null until the first status arrives, which falls through to the loading summary.
        val state = stateData.value
        return when (state) {
            is AuthState.SignedIn -> context.getString(R.string.google_auth_preference_summary, state.account.C())
            is AuthState.Error -> state.error.resolution?.action?.let { context.getString(it) } ?: context.getString(state.error.messageResId)
            else -> context.getString(R.string.google_auth_preference_summary_loading)
        }
    }

    override fun N(): Boolean {
        val state = stateData.value
        // True only in the two states where Y() can look up an intent; loading and other states
        // return false.
        return state is AuthState.SignedIn || (state is AuthState.Error && state.error.resolution != null)
    }

    override fun Y() {
        val state = stateData.value
        val intent: Intent? = when (state) {
            is AuthState.SignedIn -> GoogleAuthActivity.createSignOutIntent(context)
            is AuthState.Error -> state.error.resolution?.intent
            else -> null
        }
        // Nothing is started while the status is loading or has no resolution intent.
        if (intent != null) context.startActivity(intent)
    }
}
