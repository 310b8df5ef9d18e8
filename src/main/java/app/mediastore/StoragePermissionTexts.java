/*
 * Holds four string resource ids for the storage permission request as int constants, under short
 * field names mapped onto the app's R.string entries.
 */
package app.mediastore;

import jp.welmerex.ValvoTia.R;

/**
 * Texts of the storage permission request.
 */
public abstract class StoragePermissionTexts {
    public static final int title = R.string.storage_permission_title;
    public static final int message = R.string.storage_permission_message;
    public static final int rationale = R.string.permission_rationale;
    public static final int settingsMessage = R.string.storage_permission_settings;
}
