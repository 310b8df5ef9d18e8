/*
 * Turns the media provider's per-track extras row into observable slideshow settings, and writes
 * edits back to that row. Every getter starts from queryTrackValues, which observes the row
 * matching the library, album and track ids. It then maps the ContentValues to one typed value,
 * using a string resource as the column key and a resource default when the column is absent. The
 * duration getters also clamp the value and convert seconds to milliseconds.
 * getEditableAlbumPreference wraps the same row in a PreferenceDataStore, and its writes go to
 * persistValues.
 */
package app.slideshow.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.Resources
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.preference.PreferenceDataStore
import app.database.toContentValues
import app.livedata.observeAsLiveData
import app.media.ImageFilterType
import app.media.saveSlideshowAlbumPreference
import app.preference.createPreferenceDataStore
import app.recovery.MathUtilsKt.clamp
import com.valvotia.android.apps.music.provider.MediaContract
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SlideshowPreferenceRepository(
    private val resources: Resources,
    private val contentResolver: ContentResolver,
    private val dispatcher: CoroutineDispatcher
) {
    fun getAlbumPreference(libraryId: String, albumId: String, trackId: String): LiveData<SlideshowAlbumPreferenceValue> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_album)
                val default = resources.getString(R.string.track_default_slideshow_album)
                // The JSON string is parsed by SlideshowAlbumPreferenceValue.fromJson. When the
                // row lacks the key, the default string resource is parsed instead, so an empty
                // row still yields a value.
                SlideshowAlbumPreferenceValue.fromJson(v.getAsString(key) ?: default)
            }
            .distinctUntilChanged()
    }

    /**
     * Reads a count of seconds and falls back to the resource default. It passes the value to
     * clamp along with the max and min integer resources, then converts it to milliseconds.
     * distinctUntilChanged drops emissions where the row changed but the result did not.
     */
    fun getAnimationDurationMs(libraryId: String, albumId: String, trackId: String): LiveData<Long> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_animation_duration)
                val default = resources.getInteger(R.integer.track_default_slideshow_animation_duration)
                // getAsInteger returns null when the key is missing or its value cannot be
                // converted, so both cases use the default.
                v.getAsInteger(key) ?: default
            }
            .map {
                clamp(
                    it,
                    resources.getInteger(R.integer.max_slideshow_animation_duration),
                    resources.getInteger(R.integer.min_slideshow_animation_duration)
                )
            }
            .map { secondsToMillis(it) }
            .distinctUntilChanged()
    }

    fun isSlideshowEnabled(libraryId: String, albumId: String, trackId: String): LiveData<Boolean> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_enabled)
                val default = resources.getBoolean(R.bool.track_default_slideshow_enabled)
                // A missing key gives null from getAsBoolean, so the boolean resource default
                // applies.
                v.getAsBoolean(key) ?: default
            }
            .distinctUntilChanged()
    }

    fun getImageFilter(libraryId: String, albumId: String, trackId: String): LiveData<ImageFilterType> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_image_filter_type)
                val default = resources.getString(R.string.track_default_slideshow_image_filter_type)
                // Stored codes are strings: "1" gives SEPIA and "2" gives MONOCHROME. "0" and any
                // other string, such as "7", give IDENTITY.
                when (v.getAsString(key) ?: default) {
                    "0" -> ImageFilterType.IDENTITY
                    "1" -> ImageFilterType.SEPIA
                    "2" -> ImageFilterType.MONOCHROME
                    else -> ImageFilterType.IDENTITY
                }
            }
            .distinctUntilChanged()
    }

    fun getImageScaleType(libraryId: String, albumId: String, trackId: String): LiveData<ImageView.ScaleType> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_image_scale_type)
                val default = resources.getString(R.string.track_default_slideshow_image_scale_type)
                // "1" selects CENTER_CROP; "0" and any unrecognised string fall back to
                // FIT_CENTER.
                when (v.getAsString(key) ?: default) {
                    "0" -> ImageView.ScaleType.FIT_CENTER
                    "1" -> ImageView.ScaleType.CENTER_CROP
                    else -> ImageView.ScaleType.FIT_CENTER
                }
            }
            .distinctUntilChanged()
    }

    fun isOverridden(libraryId: String, albumId: String, trackId: String): LiveData<Boolean> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_overridden)
                // Read the same way as isSlideshowEnabled: a missing or unconvertible value uses
                // the boolean resource default.
                val default = resources.getBoolean(R.bool.track_default_slideshow_override)
                v.getAsBoolean(key) ?: default
            }
            .distinctUntilChanged()
    }

    fun getTransitionDurationMs(libraryId: String, albumId: String, trackId: String): LiveData<Long> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_transition_duration)
                val default = resources.getInteger(R.integer.track_default_slideshow_transition_duration)
                v.getAsInteger(key) ?: default
            }
            .map {
                // The same bounds as the main transition duration.
                clamp(
                    it,
                    resources.getInteger(R.integer.max_slideshow_transition_duration),
                    resources.getInteger(R.integer.min_slideshow_transition_duration)
                )
            }
            .map { secondsToMillis(it) }
            .distinctUntilChanged()
    }

    /**
     * Not every stored string maps to itself: "2" returns 3, "3" returns 2 and "4" returns 99.
     * Unknown strings return 0, the same as "0".
     */
    fun getTransitionType(libraryId: String, albumId: String, trackId: String): LiveData<Int> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_transition_type)
                val default = resources.getString(R.string.track_default_slideshow_transition_type)
                // Maps the stored preference value to the transition type code
                when (v.getAsString(key) ?: default) {
                    "0" -> 0
                    "1" -> 1
                    "2" -> 3
                    "3" -> 2
                    "4" -> 99
                    else -> 0
                }
            }
            .distinctUntilChanged()
    }

    /**
     * There is no distinctUntilChanged here, so every change to the row emits a new
     * PreferenceDataStore built from the fresh values. Each store's save callback persists under
     * the same ids it was read with.
     */
    fun getEditableAlbumPreference(libraryId: String, albumId: String, trackId: String): LiveData<PreferenceDataStore> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                createPreferenceDataStore(v) {
                    persistValues(libraryId, albumId, trackId, it)
                }
            }
    }

    /**
     * "1" and "2" swap to 2 and 1, and "3" and "4" swap to 4 and 3. "5" and "6" pass through
     * unchanged, "7" returns 99, and anything else returns 0.
     */
    fun getAnimationType(libraryId: String, albumId: String, trackId: String): LiveData<Int> {
        return queryTrackValues(libraryId, albumId, trackId)
            .map { v ->
                val key = resources.getString(R.string.track_key_slideshow_animation_type)
                val default = resources.getString(R.string.track_default_slideshow_animation_type)
                // Maps the stored preference value to the animation type code
                when (v.getAsString(key) ?: default) {
                    "0" -> 0
                    "1" -> 2
                    "2" -> 1
                    "3" -> 4
                    "4" -> 3
                    "5" -> 5
                    "6" -> 6
                    "7" -> 99
                    else -> 0
                }
            }
            .distinctUntilChanged()
    }

    // Observes the track extras row for the given ids; an empty ContentValues when there is none.
    private fun queryTrackValues(libraryId: String, albumId: String, trackId: String): LiveData<ContentValues> {
        // The selection matches the single key built from the three ids, and only the first
        // matching row is read. Because an absent row yields empty values, every getter then
        // returns its resource default. Observation runs in GlobalScope on the injected dispatcher
        // rather than in a lifecycle-bound scope.
        return contentResolver.observeAsLiveData(
            MediaContract.TrackExtrasColumns.CONTENT_URI,
            projection = null,
            selection = "key=?",
            selectionArgs = arrayOf(
                MediaContract.TrackExtrasColumns.buildKey(
                    libraryId,
                    albumId,
                    trackId
                )
            ),
            // A new row is announced under its own uri, below the table's.
            notifyForDescendants = true,
            context = GlobalScope.coroutineContext + dispatcher
        ) { cursor ->
            cursor?.takeIf { it.moveToFirst() }?.toContentValues() ?: ContentValues()
        }
    }

    private fun persistValues(libraryId: String, albumId: String, trackId: String, values: ContentValues) {
        // The launched job is not kept, so callers cannot await or cancel the write. It runs on
        // the injected dispatcher, not the caller's thread.
        GlobalScope.launch(dispatcher) {
            saveSlideshowAlbumPreference(contentResolver, libraryId, albumId, trackId, values)
        }
    }

    companion object {
        private fun secondsToMillis(seconds: Int): Long {
            // The 1000L literal makes the multiplication Long, so large second counts do not
            // overflow Int; for example, 5 becomes 5000.
            return seconds * 1000L
        }
    }
}
