package screen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Display size in pixels.
 */
public final class ScreenUtils {

    private static DisplayMetrics systemMetrics;

    private ScreenUtils() {
    }

    /** Reads the system display metrics, used when no context is given. */
    public static void init() {
        systemMetrics = Resources.getSystem().getDisplayMetrics();
    }

    public static Point getDisplaySize(Context context) {
        final DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics() : systemMetrics;
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
