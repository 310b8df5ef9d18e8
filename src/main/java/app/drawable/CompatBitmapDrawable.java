package app.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The BitmapDrawable used for cached bitmaps on platforms older than PlatformVersion.isNewerApi().
 */
public class CompatBitmapDrawable extends BitmapDrawable {
    public CompatBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
