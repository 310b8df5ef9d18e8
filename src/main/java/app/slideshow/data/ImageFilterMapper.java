/*
 * Maps the stored image filter preference string to an ImageFilterType. MainPreferenceRepository
 * maps its filter LiveData through the shared instance.
 */
package app.slideshow.data;

import app.media.ImageFilterType;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ImageFilterMapper extends Lambda implements Function1 {
	public static final ImageFilterMapper instance = new ImageFilterMapper();

	ImageFilterMapper() {
		super(1);
	}

	public final ImageFilterType toImageFilter(String value) {
		if (value != null) {
			switch (value) {
			case "0":
				return ImageFilterType.IDENTITY;
			case "1":
				return ImageFilterType.SEPIA;
			case "2":
				return ImageFilterType.MONOCHROME;
			default:
				break;
			}
		}
		// Null and any string other than "0", "1" or "2" fall back to IDENTITY.
		return ImageFilterType.IDENTITY;
	}

	@Override
	public Object invoke(Object obj) {
		return toImageFilter((String) obj);
	}
}
