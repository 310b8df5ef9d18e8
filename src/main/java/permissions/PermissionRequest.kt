package permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.recovery.Problem
import app.recovery.ProblemFactoryKt

/**
 * Runtime permissions that a feature needs, with the texts that tell the user about them
 * (string resource ids).
 */
open class PermissionRequest(
    private val context: Context,
    val permissions: Array<String>,
    val title: Int,
    val message: Int,
    val rationale: Int,
    val settingsMessage: Int,
) {
    fun isGranted() = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** The problem shown while a permission is missing; its recovery opens the app's settings page. */
    fun problem(): Problem = ProblemFactoryKt.createProblem(
        title, message, settingsMessage,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    )
}
