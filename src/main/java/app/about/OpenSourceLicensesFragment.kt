/*
 * Builds an about screen from a preference XML resource, puts the app version into one entry's
 * summary, and makes another entry open a licenses dialog. A click on the licenses entry goes from
 * the listener set in onCreatePreferences to onLicensesClick in the companion, which calls
 * showLicenses on the fragment it was given. showLicenses builds a fresh Notices list, pairs each
 * entry with one of three license objects, and hands the list to a LicensesDialog builder.
 * GoogleLicenseText is a License subclass that returns its text from string literals instead of
 * loading it from resources. The fragment declares no fields, so all state lives in the preference
 * and dialog objects the framework holds.
 */
package app.about

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import app.main.AppInfo
import app.preference.dialog.BasePreferenceFragment
import de.psdev.licensesdialog.LicensesDialog
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20
import de.psdev.licensesdialog.licenses.License
import de.psdev.licensesdialog.licenses.MITLicense
import de.psdev.licensesdialog.model.Notice
import de.psdev.licensesdialog.model.Notices
import java.util.Locale
import jp.welmerex.ValvoTia.R

/**
 * The preference library calls onCreatePreferences while the fragment builds its screen, so the
 * version summary and the click listener are both in place before the entries are shown.
 */
class OpenSourceLicensesFragment : BasePreferenceFragment() {
    /**
     * Holds the click handler as a plain function with no state; the fragment it acts on is passed
     * in on each call instead of being captured here.
     */
    companion object {
        /**
         * Returning true tells the preference framework that this click has been handled, so no
         * further handling runs for that preference.
         */
        private fun onLicensesClick(fragment: OpenSourceLicensesFragment, preference: Preference): Boolean {
            // showLicenses is private, but the companion object is nested in the same class and
            // may call it on the fragment instance it was passed.
            fragment.showLicenses()
            return true
        }
    }

    /**
     * Each lookup below is done by key and is guarded with ?.let, so a key that is missing from
     * the inflated screen only skips that entry's setup.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // When rootKey is null the whole hierarchy in the XML becomes the screen. When it is not
        // null only the subtree under that key is shown, and the keys looked up below must lie in
        // that subtree or findPreference returns null.
        setPreferencesFromResource(R.xml.preference_main, rootKey)

        // If no preference carries this key, findPreference returns null, the block is skipped and
        // the entry keeps whatever summary the XML gave it.
        findPreference<Preference>("about_app_version")?.let { preference ->
            val text = String.format(Locale.getDefault(), "v%s (%s)", AppInfo.versionName, AppInfo.versionCode)
            // Overwrites any summary from the XML. For example, a versionName of "2.1.0" and a
            // versionCode of 45 produce the summary "v2.1.0 (45)".
            preference.summary = text
        }
        // Inside let, this still refers to the fragment, because let passes the preference as a
        // parameter and not as a receiver. The listener lambda relies on that to hand the fragment
        // to onLicensesClick, which has no fragment of its own.
        findPreference<Preference>("about_open_source_licenses")?.let { preference ->
            preference.setOnPreferenceClickListener { onLicensesClick(this, it) }
        }
    }

    /**
     * Builds everything from scratch on each call, so every click creates a new Notices list, new
     * license objects and a new dialog; nothing carries over from one opening to the next.
     */
    private fun showLicenses() {
        // Notices are stored in the order addNotice is called below.
        val licenses = Notices()

        val spdx = ApacheSoftwareLicense20()
        // notice holds an MITLicense instance, and exactly one notice below uses it.
        val notice = MITLicense()
        // google holds the nested GoogleLicenseText. Exactly one notice uses it, and that notice's
        // text comes from the literals in that class rather than from a library license.
        val google = GoogleLicenseText()

        licenses.also {
            it.addNotice(Notice("Android Jetpack", "https://android.googlesource.com/platform/frameworks/support/", "Copyright (C) 2019 The Android Open Source Project", spdx))
            it.addNotice(Notice("Android Sliding Up Panel", "https://github.com/umano/AndroidSlidingUpPanel", "Copyright 2015 Sam Rivera", spdx))
            it.addNotice(Notice("DragSortListView", "https://code.example/drag-sort-listview", "Copyright 2012 Dana Miller", spdx))
            it.addNotice(Notice("EasyPermissions", "https://github.com/googlesamples/easypermissions", "Copyright 2017 Google", spdx))
            it.addNotice(Notice("EventBus", "https://github.com/greenrobot/EventBus", "Copyright (C) 2012-2021 Chris Porter, greenrobot (https://greenrobot.org)", spdx))
            it.addNotice(Notice("Glide", "https://github.com/bumptech/glide", "", google))
            it.addNotice(Notice("Groupie", "https://code.example/groupie", "Copyright (c) 2016", notice))
            it.addNotice(Notice("kotlinx.coroutines", "https://github.com/Kotlin/kotlinx.coroutines", "Copyright 2000-2020 JetBrains s.r.o. and Kotlin Programming Language contributors.", spdx))
            it.addNotice(Notice("The Kotlin Standard Library", "https://github.com/JetBrains/kotlin", "Copyright 2010-2021 JetBrains s.r.o. and Kotlin Programming Language contributors.", spdx))
            it.addNotice(Notice("Moshi", "https://github.com/square/moshi", "Copyright 2015 Square, Inc.", spdx))
            it.addNotice(Notice("OkHttp", "https://github.com/square/okhttp", "Copyright 2019 Square, Inc.", spdx))
            it.addNotice(Notice("Retrofit", "https://github.com/square/retrofit", "Copyright 2013 Square, Inc.", spdx))
            it.addNotice(Notice("StickyListHeaders", "https://code.example/StickyListHeaders", "Copyright 2014 Robin Hale", spdx))
            it.addNotice(Notice("Timber", "https://code.example/timber", "Copyright 2013 Alex Morgan", spdx))
        }

        // requireContext() throws IllegalStateException if the fragment is no longer attached to a
        // context. The chained calls run in the order written, and show() comes last, after the
        // list has been passed in through setNotices(licenses).
        LicensesDialog.Builder(requireContext())
            .setTitle("Open Source Licenses")
            .setNotices(licenses)
            .setIncludeOwnLicense(true)
            .setShowFullLicenseText(false)
            .build()
            .show()
    }

    // License text bundled with Glide, shown in full for both summary and full text.
    private class GoogleLicenseText : License() {
        /**
         * getName, getVersion and getUrl each return a constant, so every instance of this class
         * reports the same values and none of them needs a context.
         */
        override fun getName(): String = "Glide License"

        override fun getVersion(): String = ""

        override fun getUrl(): String = "https://github.com/bumptech/glide/blob/master/LICENSE"

        /**
         * Ignores the context argument and returns one string literal, so the result is identical
         * on every call and no resource lookup takes place. Because showLicenses calls
         * setShowFullLicenseText(false), this summary override is the form of the text that the
         * builder asks for.
         */
        override fun readSummaryTextFromResources(context: Context): String =
                "License for everything not in third_party and not otherwise marked:\n\nCopyright 2014 Google, Inc. All rights reserved.\n\nRedistribution and use in source and binary forms, with or without modification, are\npermitted provided that the following conditions are met:\n\n   1. Redistributions of source code must retain the above copyright notice, this list of\n         conditions and the following disclaimer.\n\n   2. Redistributions in binary form must reproduce the above copyright notice, this list\n         of conditions and the following disclaimer in the documentation and/or other materials\n         provided with the distribution.\n\nTHIS SOFTWARE IS PROVIDED BY GOOGLE, INC. ``AS IS'' AND ANY EXPRESS OR IMPLIED\nWARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\nFITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL GOOGLE, INC. OR\nCONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\nCONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\nSERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON\nANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\nNEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF\nADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n\nThe views and conclusions contained in the software and documentation are those of the\nauthors and should not be interpreted as representing official policies, either expressed\nor implied, of Google, Inc.\n---------------------------------------------------------------------------------------------\nLicense for third_party/disklrucache:\n\nCopyright 2012 Alex Morgan\nCopyright 2011 The Android Open Source Project\n\nLicensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\nYou may obtain a copy of the License at\n\n   http://www.apache.org/licenses/LICENSE-2.0\n\nUnless required by applicable law or agreed to in writing, software\ndistributed under the License is distributed on an \"AS IS\" BASIS,\nWITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\nSee the License for the specific language governing permissions and\nlimitations under the License.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_decoder:\n\nCopyright (c) 2013 Xcellent Creations, Inc.\n\nPermission is hereby granted, free of charge, to any person obtaining\na copy of this software and associated documentation files (the\n\"Software\"), to deal in the Software without restriction, including\nwithout limitation the rights to use, copy, modify, merge, publish,\ndistribute, sublicense, and/or sell copies of the Software, and to\npermit persons to whom the Software is furnished to do so, subject to\nthe following conditions:\n\nThe above copyright notice and this permission notice shall be\nincluded in all copies or substantial portions of the Software.\n\nTHE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\nEXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\nMERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\nNONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE\nLIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION\nOF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION\nWITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_encoder/AnimatedGifEncoder.java and\nthird_party/gif_encoder/LZWEncoder.java:\n\nNo copyright asserted on the source code of this class. May be used for any\npurpose, however, refer to the Unisys LZW patent for restrictions on use of\nthe associated LZWEncoder class. Please forward any corrections to\ndev@mail.example.\n\n-----------------------------------------------------------------------------\nLicense for third_party/gif_encoder/NeuQuant.java\n\nCopyright (c) 1994 Jordan Blake\n\nNEUQUANT Neural-Net quantization algorithm by Jordan Blake, 1994. See\n\"Kohonen neural networks for optimal colour quantization\" in \"Network:\nComputation in Neural Systems\" Vol. 5 (1994) pp 351-367. for a discussion of\nthe algorithm.\n\nAny party obtaining a copy of these files from the author, directly or\nindirectly, is granted, free of charge, a full and unrestricted irrevocable,\nworld-wide, paid up, royalty-free, nonexclusive right and license to deal in\nthis software and documentation files (the \"Software\"), including without\nlimitation the rights to use, copy, modify, merge, publish, distribute,\nsublicense, and/or sell copies of the Software, and to permit persons who\nreceive copies from any such party to do so, with the only requirement being\nthat this copyright notice remain intact."

        /**
         * This returns exactly the same text as readSummaryTextFromResources, character for
         * character. A change to one override has to be copied into the other, or the two will
         * disagree.
         */
        override fun readFullTextFromResources(context: Context): String =
                "License for everything not in third_party and not otherwise marked:\n\nCopyright 2014 Google, Inc. All rights reserved.\n\nRedistribution and use in source and binary forms, with or without modification, are\npermitted provided that the following conditions are met:\n\n   1. Redistributions of source code must retain the above copyright notice, this list of\n         conditions and the following disclaimer.\n\n   2. Redistributions in binary form must reproduce the above copyright notice, this list\n         of conditions and the following disclaimer in the documentation and/or other materials\n         provided with the distribution.\n\nTHIS SOFTWARE IS PROVIDED BY GOOGLE, INC. ``AS IS'' AND ANY EXPRESS OR IMPLIED\nWARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\nFITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL GOOGLE, INC. OR\nCONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\nCONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\nSERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON\nANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\nNEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF\nADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n\nThe views and conclusions contained in the software and documentation are those of the\nauthors and should not be interpreted as representing official policies, either expressed\nor implied, of Google, Inc.\n---------------------------------------------------------------------------------------------\nLicense for third_party/disklrucache:\n\nCopyright 2012 Alex Morgan\nCopyright 2011 The Android Open Source Project\n\nLicensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\nYou may obtain a copy of the License at\n\n   http://www.apache.org/licenses/LICENSE-2.0\n\nUnless required by applicable law or agreed to in writing, software\ndistributed under the License is distributed on an \"AS IS\" BASIS,\nWITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\nSee the License for the specific language governing permissions and\nlimitations under the License.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_decoder:\n\nCopyright (c) 2013 Xcellent Creations, Inc.\n\nPermission is hereby granted, free of charge, to any person obtaining\na copy of this software and associated documentation files (the\n\"Software\"), to deal in the Software without restriction, including\nwithout limitation the rights to use, copy, modify, merge, publish,\ndistribute, sublicense, and/or sell copies of the Software, and to\npermit persons to whom the Software is furnished to do so, subject to\nthe following conditions:\n\nThe above copyright notice and this permission notice shall be\nincluded in all copies or substantial portions of the Software.\n\nTHE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\nEXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\nMERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\nNONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE\nLIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION\nOF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION\nWITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_encoder/AnimatedGifEncoder.java and\nthird_party/gif_encoder/LZWEncoder.java:\n\nNo copyright asserted on the source code of this class. May be used for any\npurpose, however, refer to the Unisys LZW patent for restrictions on use of\nthe associated LZWEncoder class. Please forward any corrections to\ndev@mail.example.\n\n-----------------------------------------------------------------------------\nLicense for third_party/gif_encoder/NeuQuant.java\n\nCopyright (c) 1994 Jordan Blake\n\nNEUQUANT Neural-Net quantization algorithm by Jordan Blake, 1994. See\n\"Kohonen neural networks for optimal colour quantization\" in \"Network:\nComputation in Neural Systems\" Vol. 5 (1994) pp 351-367. for a discussion of\nthe algorithm.\n\nAny party obtaining a copy of these files from the author, directly or\nindirectly, is granted, free of charge, a full and unrestricted irrevocable,\nworld-wide, paid up, royalty-free, nonexclusive right and license to deal in\nthis software and documentation files (the \"Software\"), including without\nlimitation the rights to use, copy, modify, merge, publish, distribute,\nsublicense, and/or sell copies of the Software, and to permit persons who\nreceive copies from any such party to do so, with the only requirement being\nthat this copyright notice remain intact."
    }
}
