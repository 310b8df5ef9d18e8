package permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import app.livedata.PermissionLiveDataKt
import org.greenrobot.eventbus.EventBus
import slideshow.LibraryStatus

/**
 * Runtime permissions that a feature needs, with the texts that tell the user about them
 * (string resource ids).
 */
open class PermissionRequest @JvmOverloads constructor(
    context: Context,
    permissions: Array<String>,
    title: Int,
    message: Int,
    rationale: Int,
    settingsMessage: Int,
    eventBus: EventBus = EventBus.getDefault(),
    hasPermissions: () -> Boolean = {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    },
) {
    /**
     * [LibraryStatus.Empty] once granted, else the problem shown while a permission is missing; its
     * recovery ([settingsMessage]) asks for it in PermissionActivity with the [rationale], whose
     * posted result checks again.
     */
    @Suppress("UNCHECKED_CAST")
    val liveData = PermissionLiveDataKt.permissionLiveData(context, permissions, title, message,
        settingsMessage, rationale, eventBus, hasPermissions) as LiveData<LibraryStatus>
}
