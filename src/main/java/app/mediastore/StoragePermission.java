/*
 * Builds a PermissionRequest for the single WRITE_EXTERNAL_STORAGE permission, passing in the
 * title, message, rationale and settings texts held in StoragePermissionTexts.
 */
package app.mediastore;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import permissions.PermissionRequest;

public final class StoragePermission extends PermissionRequest {
    public StoragePermission(Context context) {
        super(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, StoragePermissionTexts.title, StoragePermissionTexts.message, StoragePermissionTexts.rationale, StoragePermissionTexts.settingsMessage);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
