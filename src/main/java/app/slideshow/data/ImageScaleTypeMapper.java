/*
 * Maps the stored image scale preference string to an ImageView.ScaleType for
 * MainPreferenceRepository's scale LiveData.
 */
package app.slideshow.data;

import android.widget.ImageView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ImageScaleTypeMapper extends Lambda implements Function1 {
	public static final ImageScaleTypeMapper instance = new ImageScaleTypeMapper();

	ImageScaleTypeMapper() {
		super(1);
	}

	public final ImageView.ScaleType toScaleType(String value) {
		// Only "1" gives CENTER_CROP. "0", null and any other string give FIT_CENTER, and areEqual
		// accepts a null value.
		return Intrinsics.areEqual(value, "0") ? ImageView.ScaleType.FIT_CENTER : Intrinsics.areEqual(value, "1") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
	}

	@Override
	public Object invoke(Object obj) {
		return toScaleType((String) obj);
	}
}
