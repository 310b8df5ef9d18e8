/*
 * Converts a clamped transition duration in seconds to Long milliseconds through
 * MainPreferenceRepository's shared DurationConverter, so 2 becomes 2000.
 */
package app.slideshow.data;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TransitionDurationMapper extends Lambda implements Function1 {
	public static final TransitionDurationMapper instance = new TransitionDurationMapper();

	TransitionDurationMapper() {
		super(1);
	}

	public final Long toDurationMillis(int value) {
		return MainPreferenceRepository.DurationConverter.toMillis(MainPreferenceRepository.durationConverter, value);
	}

	@Override
	public Object invoke(Object obj) {
		return toDurationMillis(((Number) obj).intValue());
	}
}
