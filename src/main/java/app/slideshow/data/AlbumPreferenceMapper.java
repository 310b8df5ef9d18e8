/*
 * Parses the stored slideshow album preference string into a SlideshowAlbumPreferenceValue through
 * the companion's fromJson. MainPreferenceRepository maps its album LiveData through the shared
 * instance.
 */
package app.slideshow.data;

import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AlbumPreferenceMapper extends Lambda implements Function1 {
	public static final AlbumPreferenceMapper instance = new AlbumPreferenceMapper();

	AlbumPreferenceMapper() {
		super(1);
	}

	public final SlideshowAlbumPreferenceValue toAlbumValue(String value) {
		return SlideshowAlbumPreferenceValue.Companion.fromJson(value);
	}

	@Override
	public Object invoke(Object obj) {
		return toAlbumValue((String) obj);
	}
}
