/*
 * Checks whether the device runs API level 11 (Honeycomb) or later.
 */
package app.util;

import android.os.Build;

public final class PlatformVersion {
    private PlatformVersion() {
    }

    /** True from Honeycomb on. */
    public static boolean isNewerApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
