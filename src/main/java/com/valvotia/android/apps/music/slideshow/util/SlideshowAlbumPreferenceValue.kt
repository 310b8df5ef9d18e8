/*
 * Turns the slideshow's chosen library and album ids into JSON and back, through one Moshi adapter
 * shared in the companion object.
 */
package com.valvotia.android.apps.music.slideshow.util

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import timber.log.Timber

@JsonClass(generateAdapter = true)
data class SlideshowAlbumPreferenceValue(
    val libraryId: String?,
    var albumId: String?,
) {
    fun toJson(): String = jsonAdapter.toJson(this)

    companion object {
        private val jsonAdapter = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(SlideshowAlbumPreferenceValue::class.java)

        // Null input, a parse error (logged) or a null parse result all yield a value with both
        // ids null, so callers never receive null.
        fun fromJson(json: String?): SlideshowAlbumPreferenceValue {
            return json?.let {
                try {
                    jsonAdapter.fromJson(it)
                } catch (t: Throwable) {
                    Timber.e(t)
                    null
                }
            } ?: SlideshowAlbumPreferenceValue(null, null)
        }
    }
}
