package app.activityutil;

import android.app.Activity;

import xa.n_2;

public abstract class ActivityUtilsKt {
    public static final void finishWithoutAnimation(Activity activity) {
        n_2.f(activity, "<this>");
        activity.finishAndRemoveTask();
        // Called right after finishing, so the exit transition has no animation.
        activity.overridePendingTransition(0, 0);
    }
}
