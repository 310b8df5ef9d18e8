/*
 * Checks that PermissionActivity finishes with a result on both paths, RESULT_CANCELED on denial
 * and RESULT_OK on a grant. It also checks that each result reaches a StickyEventLiveData on the
 * default EventBus, even when the observer subscribes only after the event was sent. start()
 * launches the activity through createIntent with the rationale string and the storage permission.
 */
package com.valvotia.android.apps.music.core.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import app.livedata.StickyEventLiveData
import jp.welmerex.ValvoTia.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(PermissionActivity::class.java,
        PermissionActivity.createIntent(app, R.string.permission_rationale, Manifest.permission.WRITE_EXTERNAL_STORAGE)).setup().get()

    @Test
    fun theResultReachesAListenerThatWasInactiveMeanwhile() {
        val events = StickyEventLiveData(EventBus.getDefault())
        val denied = start()
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)

        // The observer is attached only after the denied activity has finished. Receiving one
        // event after idling shows that the earlier result was kept for it.
        val received = mutableListOf<Any>()
        events.observeForever { received += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)

        // With the permission already granted, the activity finishes during setup with RESULT_OK,
        // although the test answers no request, and the observer gets a second event.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val granted = start()
        assertTrue(granted.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(granted).resultCode)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
    }
}
