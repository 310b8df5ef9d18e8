/*
 * Maps the stored animation type preference string to an Integer code. MainPreferenceRepository
 * maps its animation type LiveData through the shared instance.
 */
package app.slideshow.data;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AnimationTypeMapper extends Lambda implements Function1 {
	public static final AnimationTypeMapper instance = new AnimationTypeMapper();

	AnimationTypeMapper() {
		super(1);
	}

	public final Integer toAnimationType(String value) {
		if (value != null) {
			// A one-character string hashes to its char code, so cases 48 to 55 are "0" to "7",
			// and equals confirms the match. For example, "1" gives 2, "4" gives 3 and "7" gives
			// 99.
			switch (value.hashCode()) {
			case 48:
				value.equals("0");
				return 0;
			case 49:
				if (value.equals("1")) {
					return 2;
				}
				return 0;
			case 50:
				if (value.equals("2")) {
					return 1;
				}
				return 0;
			case 51:
				if (value.equals("3")) {
					return 4;
				}
				return 0;
			case 52:
				if (value.equals("4")) {
					return 3;
				}
				return 0;
			case 53:
				if (value.equals("5")) {
					return 5;
				}
				return 0;
			case 54:
				if (value.equals("6")) {
					return 6;
				}
				return 0;
			case 55:
				if (value.equals("7")) {
					return 99;
				}
				return 0;
			default:
				return 0;
			}
		}
		// Null, unknown strings and "0" all give 0.
		return 0;
	}

	@Override
	public Object invoke(Object obj) {
		return toAnimationType((String) obj);
	}
}
