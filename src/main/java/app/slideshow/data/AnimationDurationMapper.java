/*
 * Converts an animation duration in seconds to Long milliseconds through
 * MainPreferenceRepository's shared DurationConverter. The repository applies it after clamping,
 * so a stored 4 becomes 4000.
 */
package app.slideshow.data;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AnimationDurationMapper extends Lambda implements Function1 {
	public static final AnimationDurationMapper instance = new AnimationDurationMapper();

	AnimationDurationMapper() {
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
