/*
 * Hosts the main settings screen by returning a new MainPreferenceFragment from the base
 * activity's createFragment override.
 */
package jp.welmerex.ValvoTia.ui.preference.main

import jp.welmerex.ValvoTia.base.BasePreferenceActivity
import jp.welmerex.ValvoTia.base.BasePreferenceFragment
import jp.welmerex.ValvoTia.ui.preference.main.fragment.MainPreferenceFragment

class MainPreferenceActivity : BasePreferenceActivity() {

    override fun createFragment(): BasePreferenceFragment {
        return MainPreferenceFragment()
    }

}
