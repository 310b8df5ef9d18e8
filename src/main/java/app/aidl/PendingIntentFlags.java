/*
 * Picks the PendingIntent mutability flag once, when the class loads, based on the running
 * platform, and passes PendingIntent creation through unchanged.
 */
package app.aidl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntentFlags {
    public static final int MUTABLE_FLAG;

    static {
        // FLAG_MUTABLE goes to release S and later, and to an R build whose codename is one letter
        // from S to Z; every other build gets 0, so no flag is added.
        var flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && Build.VERSION.CODENAME.matches("^[S-Z]$")
                                        ? PendingIntent.FLAG_MUTABLE :
                                        0;
        MUTABLE_FLAG = flag;
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
