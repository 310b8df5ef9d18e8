package com.valvotia.android.apps.music.ui.preference.main

import mainpreferences.MainPreferenceFragment
import preferencebase.BasePreferenceActivity
import preferencebase.BasePreferenceFragment

/**
 * Supplies MainPreferenceFragment as the fragment this activity hosts.
 */
class MainPreferenceActivity : BasePreferenceActivity() {
  override fun createPreferenceFragment(): BasePreferenceFragment = MainPreferenceFragment()
}
