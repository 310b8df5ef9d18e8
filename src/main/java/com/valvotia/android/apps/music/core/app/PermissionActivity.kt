/*
 * Requests runtime permissions through EasyPermissions for a caller that launches it with
 * createIntent, then finishes. onCreate reads a rationale string resource and permission names
 * from the intent, and either asks for them or skips the prompt when all are already held. System
 * results are forwarded to EasyPermissions, which calls onPermissionsGranted or
 * onPermissionsDenied. Each path that finishes goes through postGrantAndFinish, and RESULT_OK is
 * set only when every requested permission is held.
 */
package com.valvotia.android.apps.music.core.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.activityutil.ActivityUtilsKt.finishWithoutAnimation
import org.greenrobot.eventbus.EventBus
import permissionevent.PermissionResultEvent
import pub.devrel.easypermissions.EasyPermissions

class PermissionActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing extra reads as 0, so takeUnless turns both it and an explicit 0 into null, and
        // the required-rationale check throws.
        val rationale = intent?.getIntExtra(RATIONALE_EXTRA, 0).takeUnless { it == null || it == 0 }
                ?: throw IllegalArgumentException("Rationale string resource ID is required")
        val permissions = intent?.getStringArrayExtra(PERMISSIONS_EXTRA)
                ?: throw IllegalArgumentException("Permission name is required")
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            setResult(Activity.RESULT_OK)
            postGrantAndFinish()
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(rationale),
                    RC_PERMISSION_ACCEPTED_REQUEST,
                    *permissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this hand-off EasyPermissions never calls the grant or denial callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // On a partial grant onPermissionsDenied also runs and finishes the screen.
        val requested = intent?.getStringArrayExtra(PERMISSIONS_EXTRA) ?: return
        // Checks every originally requested permission, not just perms, so a partial grant leaves
        // the finish to onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(this, *requested)) return
        setResult(Activity.RESULT_OK)
        postGrantAndFinish()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // No result is set here, so the caller sees the activity's default canceled result.
        postGrantAndFinish()
    }

    /**
     * Posted on grant, denial and already-granted alike, so listeners must check the permission
     * state themselves. Posted sticky, so a listener that is inactive while this screen shows gets it
     * when it becomes active again.
     */
    private fun postGrantAndFinish() {
        EventBus.getDefault().postSticky(PermissionResultEvent.create())
        finishWithoutAnimation(this)
    }

    companion object {
        private const val RC_PERMISSION_ACCEPTED_REQUEST = 8132
        private const val PERMISSIONS_EXTRA = "PermissionActivity.permissions"
        private const val RATIONALE_EXTRA = "PermissionActivity.rationale"

        /**
         * The vararg is stored as a String array, which onCreate reads back with
         * getStringArrayExtra; rationale must be a nonzero string resource ID or onCreate throws.
         */
        fun createIntent(context: Context, rationale: Int, vararg permissions: String): Intent =
                Intent(context, PermissionActivity::class.java)
                        .setPackage(context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(RATIONALE_EXTRA, rationale)
                        .putExtra(PERMISSIONS_EXTRA, permissions)
    }
}
