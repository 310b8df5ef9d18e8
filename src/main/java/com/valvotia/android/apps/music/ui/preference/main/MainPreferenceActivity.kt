package com.valvotia.android.apps.music.ui.preference.main

import app.about.OpenSourceLicensesFragment
import app.preference.dialog.BasePreferenceFragment
import app.ui.BasePreferenceActivity

/**
 * Supplies OpenSourceLicensesFragment, the root page, as the fragment this activity hosts.
 */
class MainPreferenceActivity : BasePreferenceActivity() {
  override fun createPreferenceFragment(): BasePreferenceFragment = OpenSourceLicensesFragment()
}
