/*
 * Closes the activity and removes its task, then passes zero to both transition resources so no
 * exit animation plays.
 */
package app.activityutil;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityUtilsKt {
    public static final void finishWithoutAnimation(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        activity.finishAndRemoveTask();
        activity.overridePendingTransition(0, 0);
    }
}
