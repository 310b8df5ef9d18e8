/*
 * Opens the album dialog of a SlideshowAlbumPreference hosted in a one-preference screen and
 * drives it end to end: the library spinner, the storage-permission step answered through
 * PermissionActivity, the folder list, and the JSON that the positive button saves. Screen
 * supplies the preference under the key slideshow_album, which the test clicks and later reads
 * back from the default shared preferences. idle() follows each step whose results arrive later on
 * the main looper.
 */
package app.slideshow.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.preference.dialog.BasePreferenceFragment
import com.valvotia.android.apps.music.core.app.PermissionActivity
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.mediastore.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SlideshowAlbumPickerTest {
    class Screen : BasePreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context).apply {
                addPreference(SlideshowAlbumPreference(context).apply { key = "slideshow_album"; title = "Album" })
            }
        }
    }

    /**
     * Runs twenty rounds of a 10 ms sleep followed by draining the main looper, about 200 ms in
     * all. The sleeps give work on other threads time to post its results before the next
     * assertion.
     */
    private fun idle() = repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun listsTheImageFoldersAndSavesTheChoiceAsJson() {
        // A new Application each test: the view-model factory must not keep an earlier test's one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The theme is set on the created activity before setup() runs onCreate, so AppCompat
        // widgets in the dialog inflate against an AppCompat theme.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.App_Theme) }.setup().get()
        val store = MediaStoreStandIn.install(activity)
        val screen = Screen()
        // commitNow attaches the fragment synchronously, so findPreference on the next line
        // already sees the built preference screen.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        screen.findPreference<Preference>("slideshow_album")!!.performClick()
        idle()
        val dialog = screen.parentFragmentManager.fragments.filterIsInstance<PreferenceDialogFragmentCompat>()
            .single().requireDialog() as AlertDialog
        val library = "com.valvotia.android.apps.music.mediastore.slideshow.MediaStoreSlideshowLibrary"
        // The spinner shows the library's name; its id is what the preference stores.
        assertEquals("Photos on this device", (dialog.findViewById<Spinner>(R.id.slideshow_album_picker_libraries)!!
            .selectedView as TextView).text)

        // Without the storage permission the picker shows why; its button asks in PermissionActivity.
        val status = dialog.findViewById<ViewAnimator>(R.id.slideshow_album_picker_switcher)!!
        assertEquals(2, status.displayedChild)
        dialog.findViewById<TextView>(R.id.slideshow_album_picker_recovery)!!.performClick()
        // Robolectric only records the started intent, so the test builds PermissionActivity from
        // that same intent and answers its request by hand.
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, asked.component!!.className)
        val ask = Robolectric.buildActivity(PermissionActivity::class.java, asked).setup().get()
        val request = shadowOf(ask).lastRequestedPermission
        // The grant goes into the shadow application before the result is delivered, so later
        // permission checks succeed; afterwards the switcher is expected to move from child 2 to
        // child 1.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(1, status.displayedChild)

        dialog.findViewById<CheckBox>(R.id.slideshow_album_picker_all)!!.performClick()
        idle()
        val albums = dialog.findViewById<RecyclerView>(R.id.slideshow_album_picker_albums)!!
        // Only attached rows are children of the RecyclerView, so all four folders must be laid
        // out. The titles are sorted because the test does not fix their order.
        val rows = (0 until albums.childCount).map { albums.getChildAt(it) as CheckedTextView }
        // Every image folder is an album: the two picture folders and the album-art folders.
        assertEquals(listOf("Beach", "City", "Evening Tide", "Paper Skies"), rows.map { it.text.toString() }.sorted())
        rows.single { it.text == "City" }.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("slideshow_album", null)
        // The stored string is parsed back rather than compared as text, so JSON formatting does
        // not matter. The expected value pairs the library id above with the City folder's bucket
        // id written as a decimal string.
        assertEquals(SlideshowAlbumPreferenceValue(library, store.bucketId("City").toString()),
            SlideshowAlbumPreferenceValue.fromJson(saved))
    }
}
