/*
 * Resolves the slideshow settings for the currently playing track. Each NowPlaying from the track
 * LiveData is paired with its override flag from SlideshowPreferenceRepository. Every setting then
 * switchMaps on that pair, taking the track's own LiveData when the flag is true and
 * MainPreferenceRepository's when it is false. The album setting is also deduplicated and joined
 * with a MediaLibrary from the supplied list. Changing track or toggling the override re-routes
 * every output to the matching source.
 */
package app.slideshow.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import library.MediaLibrary;

import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import media.NowPlaying;

public final class SlideshowTrackViewModel {

	/**
	 * Libraries searched by AlbumPairer; the first element is the fallback when no library matches
	 * the stored album preference.
	 */
	private final List libraries;
	private final MainPreferenceRepository mainPreferenceRepository;
	/**
	 * Source of the per-track override flags and per-track setting LiveData, keyed by title,
	 * artist and album.
	 */
	private final SlideshowPreferenceRepository trackPreferenceRepository;

	/**
	 * Emits (NowPlaying, override flag) pairs, and every selector below switches on it.
	 */
	private final LiveData trackSource;

	private final LiveData slideshowEnabled;
	private final LiveData slideshowAlbum;
	/**
	 * Emits (MediaLibrary, album id) pairs derived from the deduplicated album preference.
	 */
	private final LiveData albumSelection;

	private final LiveData imageScaleType;
	private final LiveData imageFilterType;

	private final LiveData animationType;
	private final LiveData animationDuration;

	private final LiveData transitionType;
	private final LiveData transitionDuration;

	/**
	 * track emits NowPlaying values. The chains built here only do work while something observes
	 * an output, because Transformations are lazy.
	 */
	public SlideshowTrackViewModel(final List libraries, MainPreferenceRepository mainPreferenceRepository, 
                                  SlideshowPreferenceRepository trackPreferenceRepository, LiveData track) {
		this.libraries = libraries;
		this.mainPreferenceRepository = mainPreferenceRepository;
		this.trackPreferenceRepository = trackPreferenceRepository;
		// switchMap drops the previous track's override-flag source each time a new NowPlaying
		// arrives, so stale flags cannot reach the selectors.
		LiveData map = Transformations.switchMap(track, new TrackSettingsLoader());

		trackSource = map;
		// Each setting comes from the track's own preferences when the track overrides them,
		// otherwise from the main preferences.
		LiveData enabled = Transformations.switchMap(map, new EnabledSelector());

		slideshowEnabled = enabled;
		LiveData album = Transformations.switchMap(map, new AlbumSelector());

		// Drops an album value equal to the previous one, for example when two non-overridden
		// tracks both resolve to the main preference, so AlbumPairer does not rerun its search and
		// emit again.
		slideshowAlbum = Transformations.distinctUntilChanged(album);
		// Runs only after deduplication, so each emitted selection reflects an actual album
		// change.
		LiveData selection = Transformations.map(slideshowAlbum, new AlbumPairer());

		albumSelection = selection;
		LiveData scaleType = Transformations.switchMap(map, new ImageScaleSelector());

		imageScaleType = scaleType;
		LiveData filterType = Transformations.switchMap(map, new ImageFilterSelector());

		imageFilterType = filterType;
		LiveData animType = Transformations.switchMap(map, new AnimationTypeSelector());

		animationType = animType;
		LiveData animDuration = Transformations.switchMap(map, new AnimationDurationSelector());

		animationDuration = animDuration;
		LiveData transType = Transformations.switchMap(map, new TransitionTypeSelector());

		transitionType = transType;
		LiveData transDuration = Transformations.switchMap(map, new TransitionDurationSelector());

		transitionDuration = transDuration;
	}

	/**
	 * Emits (MediaLibrary, album id). The library is null only when libraries is empty, because a
	 * null element would already fail inside the search loop.
	 */
	public final LiveData getAlbumSelection() {
		return this.albumSelection;
	}

	/**
	 * Emits Long milliseconds from whichever source the current track's flag selects.
	 */
	public final LiveData getAnimationDuration() {
		return this.animationDuration;
	}

	public final LiveData getAnimationType() {
		return this.animationType;
	}

	public final LiveData getImageFilterType() {
		return this.imageFilterType;
	}

	public final LiveData getImageScaleType() {
		return this.imageScaleType;
	}

	public final LiveData getTransitionDuration() {
		return this.transitionDuration;
	}

	public final LiveData getTransitionType() {
		return this.transitionType;
	}

	private final class TrackSettingsLoader extends Lambda implements Function1 {
		TrackSettingsLoader() {
			super(1);
		}

		public LiveData track(NowPlaying track) {
			// Each track gets its own flag LiveData from the repository, looked up by title,
			// artist and album.
			LiveData trackFlag = SlideshowTrackViewModel.this.trackPreferenceRepository.isOverridden(track.getTitle(), track.getArtist(), track.getAlbum());
			// Wraps every flag emission together with this track, so selectors receive both in one
			// value.
			return Transformations.map(trackFlag, new TrackFlagPairer(track));
		}

		@Override
		public Object invoke(Object obj) {
			return track((NowPlaying) obj);
		}
	}

	private final class EnabledSelector extends Lambda implements Function1 {
		EnabledSelector() {
			super(1);
		}

		/**
		 * component2 is the override flag and is unboxed, so it must be non-null. True picks the
		 * track's own LiveData; false picks the shared main LiveData and ignores the track.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.isSlideshowEnabled(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getSlideshowEnabled();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class AlbumSelector extends Lambda implements Function1 {
		AlbumSelector() {
			super(1);
		}

		/**
		 * Same rule as EnabledSelector. The result feeds distinctUntilChanged and then
		 * AlbumPairer, which casts it, so both branches must emit SlideshowAlbumPreferenceValue.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getAlbumPreference(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getSlideshowAlbum();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	// Pairs the library named by the preference, or the first one if none matches, with the album id.
	private final class AlbumPairer extends Lambda implements Function1 {
		AlbumPairer() {
			super(1);
		}

		/**
		 * Linear search in which the first library whose id equals the preference's library id
		 * wins. areEqual lets a null id match a library whose id is null. Without any match, the
		 * library is the list's first one. The album id is passed on unchanged even
		 * when the library was not matched.
		 */
		public Pair pairWithLibrary(SlideshowAlbumPreferenceValue value) {
			String libraryId = value.getLibraryId();
			String albumId = value.getAlbumId();
			Iterator it = SlideshowTrackViewModel.this.libraries.iterator();
			Object next;
			while (true) {
				if (!it.hasNext()) {
					next = null;
					break;
				}
				next = it.next();
				// The match compares libraryName() with the stored library id string.
				if (Intrinsics.areEqual(((MediaLibrary) next).libraryName(), libraryId)) {
					break;
				}
			}
			MediaLibrary library = (MediaLibrary) next;
			if (library == null) {
				// firstOrNull returns null for an empty list, so the pair's library can be null.
				library = (MediaLibrary) CollectionsKt.firstOrNull(SlideshowTrackViewModel.this.libraries);
			}
			return new Pair(library, albumId);
		}

		@Override
		public Object invoke(Object obj) {
			return pairWithLibrary((SlideshowAlbumPreferenceValue) obj);
		}
	}

	private final class ImageFilterSelector extends Lambda implements Function1 {
		ImageFilterSelector() {
			super(1);
		}

		/**
		 * Same rule as EnabledSelector; the main branch emits ImageFilterType values.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getImageFilter(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getImageFilterType();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class ImageScaleSelector extends Lambda implements Function1 {
		ImageScaleSelector() {
			super(1);
		}

		/**
		 * Same rule; the main branch emits ImageView.ScaleType values.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getImageScaleType(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getImageScaleType();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class AnimationTypeSelector extends Lambda implements Function1 {
		AnimationTypeSelector() {
			super(1);
		}

		/**
		 * Same rule; the main branch emits Integer codes from AnimationTypeMapper.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getAnimationType(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getAnimationType();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class AnimationDurationSelector extends Lambda implements Function1 {
		AnimationDurationSelector() {
			super(1);
		}

		/**
		 * Same rule. The main branch emits clamped, deduplicated Long milliseconds, while the
		 * track branch comes from getAnimationDurationMs.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getAnimationDurationMs(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getAnimationDuration();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class TransitionTypeSelector extends Lambda implements Function1 {
		TransitionTypeSelector() {
			super(1);
		}

		/**
		 * Same rule; the main branch emits Integer codes from TransitionTypeMapper.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getTransitionType(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getTransitionType();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}

	private final class TransitionDurationSelector extends Lambda implements Function1 {
		TransitionDurationSelector() {
			super(1);
		}

		/**
		 * Same rule; the main branch emits clamped, deduplicated Long milliseconds from the
		 * transition chain.
		 */
		public LiveData select(Pair pair) {
			NowPlaying track = (NowPlaying) pair.component1();
			return ((Boolean) pair.component2()).booleanValue() ? SlideshowTrackViewModel.this.trackPreferenceRepository.getTransitionDurationMs(track.getTitle(), track.getArtist(), track.getAlbum()) : SlideshowTrackViewModel.this.mainPreferenceRepository.getTransitionDuration();
		}

		@Override
		public Object invoke(Object obj) {
			return select((Pair) obj);
		}
	}
}
