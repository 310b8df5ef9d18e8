/*
 * Pairs one fixed NowPlaying with each emitted override flag, giving SlideshowTrackViewModel's
 * selectors a (track, flag) Pair to switch on.
 */
package app.slideshow.data;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import media.NowPlaying;

final class TrackFlagPairer extends Lambda implements Function1 {
	final NowPlaying track;

	TrackFlagPairer(NowPlaying nowPlaying) {
		super(1);
		track = nowPlaying;
	}

	public final Pair pairWithFlag(boolean z) {
		return new Pair(track, Boolean.valueOf(z));
	}

	@Override
	public Object invoke(Object obj) {
		return pairWithFlag(((Boolean) obj).booleanValue());
	}
}
