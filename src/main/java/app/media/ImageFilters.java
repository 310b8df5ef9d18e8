package app.media;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for the slideshow images.
 */
public final class ImageFilters {
    private ImageFilters() {
    }

    /**
     * IDENTITY gives no filter; MONOCHROME drops the saturation; SEPIA tints the grey brown.
     */
    public static ColorFilter toColorFilter(ImageFilterType type) {
        if (type == ImageFilterType.IDENTITY) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        if (type == ImageFilterType.SEPIA) {
            ColorMatrix tint = new ColorMatrix();
            tint.setScale(1f, 0.85f, 0.65f, 1f);
            matrix.postConcat(tint);
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
