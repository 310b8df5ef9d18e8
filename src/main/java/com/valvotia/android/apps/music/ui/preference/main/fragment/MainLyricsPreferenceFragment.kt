/*
 * Inflates the lyrics settings screen from the preference_main_lyrics XML resource at the given
 * root key, with no further binding.
 */
package com.valvotia.android.apps.music.ui.preference.main.fragment

import android.os.Bundle
import androidx.annotation.Keep
import jp.welmerex.ValvoTia.R
import app.preference.dialog.BasePreferenceFragment

@Keep
class MainLyricsPreferenceFragment : BasePreferenceFragment() {
  override fun onCreatePreferences(
    savedInstanceState: Bundle?,
    rootKey: String?,
  ) {
    setPreferencesFromResource(R.xml.preference_main_lyrics, rootKey)
  }
}
