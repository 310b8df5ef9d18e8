package trackpreferences

import android.os.Bundle
import app.preference.dialog.BasePreferenceFragment
import jp.welmerex.ValvoTia.R

/**
 * The root page of a track's settings: links to its pages.
 */
class TrackPreferenceFragment : BasePreferenceFragment() {
  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    setPreferencesFromResource(R.xml.preference_track, rootKey)
  }
}
