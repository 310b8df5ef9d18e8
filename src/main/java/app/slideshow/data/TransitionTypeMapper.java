/*
 * Maps the stored transition type preference string to an Integer code for
 * MainPreferenceRepository's transition type LiveData.
 */
package app.slideshow.data;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TransitionTypeMapper extends Lambda implements Function1 {
	public static final TransitionTypeMapper instance = new TransitionTypeMapper();

	TransitionTypeMapper() {
		super(1);
	}

	public final Integer toTransitionType(String value) {
		if (value != null) {
			// Cases 48 to 52 are the hash codes of "0" to "4", confirmed by equals. "2" gives 3,
			// "3" gives 2 and "4" gives 99, while null or unknown strings give 0.
			switch (value.hashCode()) {
			case 48:
				value.equals("0");
				return 0;
			case 49:
				if (value.equals("1")) {
					return 1;
				}
				return 0;
			case 50:
				if (value.equals("2")) {
					return 3;
				}
				return 0;
			case 51:
				if (value.equals("3")) {
					return 2;
				}
				return 0;
			case 52:
				if (value.equals("4")) {
					return 99;
				}
				return 0;
			default:
				return 0;
			}
		}
		return 0;
	}

	@Override
	public Object invoke(Object obj) {
		return toTransitionType((String) obj);
	}
}
