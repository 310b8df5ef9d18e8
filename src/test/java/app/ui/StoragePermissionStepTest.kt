/*
 * Checks the storage-permission panel of PlaylistsActivity. A denial leaves the panel up, a second
 * request shows the rationale dialog first, and a grant hides the panel and lets the playlist list
 * fill. The answer extension plays the system's part for whichever request the activity made last.
 */
package app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvotia.android.apps.music.media.MediaPlaybackService
import com.valvotia.android.apps.music.ui.PlaylistsActivity
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.mediastore.MediaStoreStandIn
import stubs.service.ServiceHost

@RunWith(RobolectricTestRunner::class)
class StoragePermissionStepTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * The permission is granted in the shadow application before the result is delivered, so a
     * check made after the callback sees it granted. The looper is then drained so UI changes
     * posted by the callback land before the next assertion.
     */
    private fun PlaylistsActivity.answer(result: Int) {
        val request = shadowOf(this).lastRequestedPermission
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(storage)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aDeniedPermissionShowsTheRationaleAndTheScreenLoadsOnceGranted() {
        MediaStoreStandIn.install(app)
        ServiceHost.install(app, MediaPlaybackService::class.java)
        val activity = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        val permission = activity.findViewById<ViewGroup>(R.id.permission)
        assertEquals(View.VISIBLE, permission.visibility)
        // Child 1 of the panel starts the permission request; after the denial the panel stays
        // visible.
        permission.getChildAt(1).performClick()
        activity.answer(PackageManager.PERMISSION_DENIED)
        assertEquals(View.VISIBLE, permission.visibility)

        // Asked again after a denial, Android first shows the rationale.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage, true)
        permission.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permission_rationale),
            rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting the rationale makes the activity request again, and answer() then reads that
        // newer request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.answer(PackageManager.PERMISSION_GRANTED)

        assertEquals(View.GONE, permission.visibility)
        val list = activity.findViewById<ListView>(android.R.id.list)
        // Polls up to 500 times, roughly 5 s, for the adapter to report rows. A return inside the
        // inline repeat ends the whole test as passed; falling out of the loop fails it.
        repeat(500) {
            if (list.adapter?.count ?: 0 > 0) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("the playlists did not load")
    }
}
