package imaging;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap by shrinking it and enlarging it again with filtering.
 */
public final class BlurUtils {

    private BlurUtils() {
    }

    /**
     * radius is the share of the size the image loses before it is enlarged again: 0.5 blurs
     * over about two pixels. The result is a new bitmap in config; the source is left as it is.
     */
    public static Bitmap blur(Bitmap source, float radius, Bitmap.Config config) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(width * (1 - radius))),
                Math.max(1, Math.round(height * (1 - radius))), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
        return blurred.copy(config, true);
    }
}
