/*
 * Shows the lyrics settings page by inflating its preference hierarchy from XML, rooted at the
 * screen keyed rootKey when one is given.
 */
package jp.welmerex.ValvoTia.ui.preference.main.fragment

import android.os.Bundle

import androidx.annotation.Keep

import jp.welmerex.ValvoTia.R
import jp.welmerex.ValvoTia.base.BasePreferenceFragment

@Keep
class MainLyricsPreferenceFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_main_lyrics, rootKey)
    }

}
