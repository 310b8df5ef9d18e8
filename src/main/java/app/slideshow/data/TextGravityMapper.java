/*
 * Maps the stored lyrics text gravity preference string to an Integer gravity value.
 * MainPreferenceRepository maps its lyricsTextGravity LiveData through the shared instance.
 */
package app.slideshow.data;

import android.view.Gravity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TextGravityMapper extends Lambda implements Function1 {
	public static final TextGravityMapper instance = new TextGravityMapper();

	TextGravityMapper() {
		super(1);
	}

	public final Integer toGravityValue(String value) {
		// Only "1" and "2" give 0. Null, "0" and every other string give Gravity.CENTER.
		if (value != null) {
			// Cases 48, 49 and 50 are the hash codes of "0", "1" and "2", which equal their char
			// codes, and equals rules out other strings with the same hash.
			switch (value.hashCode()) {
			case 48:
				value.equals("0");
				return Gravity.CENTER;
			case 49:
				if (value.equals("1")) {
					return 0;
				}
				return Gravity.CENTER;
			case 50:
				if (value.equals("2")) {
					return 0;
				}
				return Gravity.CENTER;
			default:
				return Gravity.CENTER;
			}
		}
		return Gravity.CENTER;
	}

	@Override
	public Object invoke(Object obj) {
		return toGravityValue((String) obj);
	}
}
