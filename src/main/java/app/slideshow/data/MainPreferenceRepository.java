/*
 * Turns the main slideshow and lyrics settings in SharedPreferences into LiveData. The constructor
 * reads each key and default from Resources, wraps the preference in a PreferenceLiveData, and
 * maps raw strings through the mapper singletons into values such as ScaleType, ImageFilterType or
 * Integer codes; slideshowEnabled stays a raw Boolean. Each duration passes through a chain that
 * clamps the seconds against resource bounds, converts them to milliseconds, then drops repeats.
 * SlideshowTrackViewModel uses these getters when a track has no override.
 */
package app.slideshow.data;

import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import app.preference.PreferenceLiveData;
import app.recovery.MathUtilsKt;

import jp.welmerex.ValvoTia.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MainPreferenceRepository {

	/**
	 * Single shared converter that both duration mappers pass into DurationConverter.toMillis.
	 */
	public static final DurationConverter durationConverter = new DurationConverter();

	/**
	 * Kept beyond the constructor because each limiter reads its min and max integers from it on
	 * every emitted value.
	 */
	private final Resources resources;
	/**
	 * Lyrics colours are plain int preferences whose defaults are resolved from colour resources
	 * against the given theme.
	 */
	private final LiveData lyricsTextColor;
	private final LiveData lyricsAnimationColor;
	private final LiveData lyricsTextGravity;

	private final LiveData slideshowEnabled;
	private final LiveData slideshowAlbum;
	private final LiveData imageScaleType;
	private final LiveData imageFilterType;

	private final LiveData animationType;
	private final LiveData animationDuration;
	private final LiveData transitionType;
	private final LiveData transitionDuration;

	/**
	 * Every LiveData is built here at once. Keys and defaults come from string, bool, integer and
	 * color resources, so a missing resource makes construction fail.
	 */
	public MainPreferenceRepository(final Resources resources, final Resources.Theme theme, final SharedPreferences preferences) {
		this.resources = resources;
		String lyricsTextColorKey = resources.getString(R.string.key_lyrics_text_color);
		this.lyricsTextColor = PreferenceLiveData.intLiveData(preferences, lyricsTextColorKey, ResourcesCompat.getColor(resources, R.color.default_lyrics_text_color, theme));
		String lyricsAnimationColorKey = resources.getString(R.string.key_lyrics_animation_color);
		this.lyricsAnimationColor = PreferenceLiveData.intLiveData(preferences, lyricsAnimationColorKey, ResourcesCompat.getColor(resources, R.color.default_lyrics_animation_color, theme));
		String lyricsTextGravityKey = resources.getString(R.string.key_lyrics_text_gravity);
		// Gravity is stored as a string and turned into a Gravity int by TextGravityMapper.
		this.lyricsTextGravity = Transformations.map(PreferenceLiveData.stringLiveData(preferences, lyricsTextGravityKey, resources.getString(R.string.default_lyrics_text_gravity)), TextGravityMapper.instance);
		String slideshowEnabledKey = resources.getString(R.string.key_slideshow_enabled);
		this.slideshowEnabled = PreferenceLiveData.booleanLiveData(preferences, slideshowEnabledKey, resources.getBoolean(R.bool.default_slideshow_enabled));
		String slideshowAlbumKey = resources.getString(R.string.key_slideshow_album);
		// The album is stored as a JSON string and parsed into a SlideshowAlbumPreferenceValue on
		// each change.
		this.slideshowAlbum = Transformations.map(PreferenceLiveData.stringLiveData(preferences, slideshowAlbumKey, resources.getString(R.string.default_slideshow_album)), AlbumPreferenceMapper.instance);
		String slideshowImageScaleTypeKey = resources.getString(R.string.key_slideshow_image_scale_type);
		this.imageScaleType = Transformations.map(PreferenceLiveData.stringLiveData(preferences, slideshowImageScaleTypeKey, resources.getString(R.string.default_slideshow_image_scale_type)), ImageScaleTypeMapper.instance);
		String slideshowImageFilterTypeKey = resources.getString(R.string.key_slideshow_image_filter_type);
		this.imageFilterType = Transformations.map(PreferenceLiveData.stringLiveData(preferences, slideshowImageFilterTypeKey, resources.getString(R.string.default_slideshow_image_filter_type)), ImageFilterMapper.instance);
		String slideshowAnimationTypeKey = resources.getString(R.string.key_slideshow_animation_type);
		this.animationType = Transformations.map(PreferenceLiveData.stringLiveData(preferences, slideshowAnimationTypeKey, resources.getString(R.string.default_slideshow_animation_type)), AnimationTypeMapper.instance);
		String slideshowAnimationDurationKey = resources.getString(R.string.key_slideshow_animation_duration);

		// Keeps the stored animation duration within the allowed range.
		final class AnimationDurationLimiter extends Lambda implements Function1 {
			AnimationDurationLimiter() {
				super(1);
			}

			/**
			 * Bounds are read from resources on each call through the outer instance, not cached.
			 */
			public final Integer clampDuration(int seconds) {
				return MathUtilsKt.clamp(seconds, MainPreferenceRepository.this.resources.getInteger(R.integer.max_slideshow_animation_duration), MainPreferenceRepository.this.resources.getInteger(R.integer.min_slideshow_animation_duration));
			}

			@Override
			public Object invoke(Object obj) {
				// Number accepts whichever boxed type the preference LiveData emits and narrows it
				// to int.
				return clampDuration(((Number) obj).intValue());
			}
		}
		LiveData liveData = PreferenceLiveData.intLiveData(preferences, slideshowAnimationDurationKey, resources.getInteger(R.integer.default_slideshow_animation_duration));
		// Order matters: clamp in seconds, convert to milliseconds, then drop an output equal to
		// the previous one, so observers see nothing when a new stored value clamps to the same
		// bound. A stored 5 within range emits 5000L.
		this.animationDuration = Transformations.distinctUntilChanged(Transformations.map(Transformations.map(liveData, new AnimationDurationLimiter()), AnimationDurationMapper.instance));
		String slideshowTransitionTypeKey = resources.getString(R.string.key_slideshow_transition_type);
		this.transitionType = Transformations.map(PreferenceLiveData.stringLiveData(preferences, slideshowTransitionTypeKey, resources.getString(R.string.default_slideshow_transition_type)), TransitionTypeMapper.instance);
		String slideshowTransitionDurationKey = resources.getString(R.string.key_slideshow_transition_duration);

		// Keeps the stored transition duration within the allowed range.
		final class TransitionDurationLimiter extends Lambda implements Function1 {
			TransitionDurationLimiter() {
				super(1);
			}

			/**
			 * Same per-call resource lookup as the animation limiter, using the transition bounds.
			 */
			public final Integer clampDuration(int seconds) {
				return MathUtilsKt.clamp(seconds, MainPreferenceRepository.this.resources.getInteger(R.integer.max_slideshow_transition_duration), MainPreferenceRepository.this.resources.getInteger(R.integer.min_slideshow_transition_duration));
			}

			@Override
			public Object invoke(Object obj) {
				return clampDuration(((Number) obj).intValue());
			}
		}
		LiveData transitionDurationInSeconds = PreferenceLiveData.intLiveData(preferences, slideshowTransitionDurationKey, resources.getInteger(R.integer.default_slideshow_transition_duration));
		// Same clamp, convert and dedupe chain as animationDuration, applied to the transition
		// seconds.
		this.transitionDuration = Transformations.distinctUntilChanged(Transformations.map(Transformations.map(transitionDurationInSeconds, new TransitionDurationLimiter()), TransitionDurationMapper.instance));
	}

	public final LiveData getSlideshowAlbum() {
		return this.slideshowAlbum;
	}

	/**
	 * Emits Long milliseconds that are already clamped and deduplicated.
	 */
	public final LiveData getAnimationDuration() {
		return this.animationDuration;
	}

	/**
	 * Emits Integer codes from AnimationTypeMapper, with 0 for unknown strings.
	 */
	public final LiveData getAnimationType() {
		return this.animationType;
	}

	public final LiveData getSlideshowEnabled() {
		return this.slideshowEnabled;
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

	/**
	 * Emits Integer codes from TransitionTypeMapper, with 0 for unknown strings.
	 */
	public final LiveData getTransitionType() {
		return this.transitionType;
	}

	// Converts durations stored in seconds to milliseconds.
	public static final class DurationConverter {

		/**
		 * Private, so durationConverter is the only instance that code outside
		 * MainPreferenceRepository can use.
		 */
		private DurationConverter() {
		}

		/**
		 * Static entry point that takes the instance explicitly; both duration mappers call it
		 * with durationConverter.
		 */
		public static final long toMillis(DurationConverter converter, int seconds) {
			return converter.secondsToMillis(seconds);
		}

		private final long secondsToMillis(int second) {
			// The 1000L literal makes the product long, so large inputs do not wrap: 3,000,000
			// seconds gives 3,000,000,000, which is past the int maximum.
			return second * 1000L;
		}
	}
}
