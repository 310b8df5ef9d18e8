/*
 * Converts an ImageFilterType into an android ColorFilter through ImageFilters, packaged as a
 * stateless one-argument Kotlin function for LiveData mapping.
 */
package slideshow;

import android.graphics.ColorFilter;

import app.media.ImageFilterType;
import app.media.ImageFilters;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ColorFilterMapper extends Lambda implements Function1 {
    public static final ColorFilterMapper INSTANCE = new ColorFilterMapper();

    public final ColorFilter toColorFilter(ImageFilterType it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return ImageFilters.toColorFilter(it);
    }

    ColorFilterMapper() {
        // Arity 1 tells the Kotlin runtime this lambda takes one argument.
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        // Any argument that is not an ImageFilterType fails the cast with ClassCastException.
        return toColorFilter((ImageFilterType) o);
    }
}
