package preferencebinding

import android.provider.MediaStore
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue
import jp.welmerex.ValvoTia.R

/**
 * Shows the album choice of [album] as the row's summary: all photos, or the chosen album's name
 * (a MediaStore photo bucket).
 * Observed while [owner] lives.
 */
internal fun bindAlbumSlideshowPreference(owner: LifecycleOwner, preference: SlideshowAlbumPreference, album: LiveData<SlideshowAlbumPreferenceValue>) {
  album.observe(owner) { value ->
    val context = preference.context
    preference.summary = when (val bucketId = value.albumId) {
      null -> context.getString(R.string.slideshow_album_picker_all)
      else -> context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME), "${MediaStore.Images.Media.BUCKET_ID}=?",
          arrayOf(bucketId), null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: bucketId
    }
  }
}

/**
 * Shows the seek bar's value followed by [unit] as the row's summary, e.g. "10 s".
 */
fun bindSecondsPreference(preference: SeekBarPreference, unit: String) {
  preference.summaryProvider = Preference.SummaryProvider<SeekBarPreference> { "${it.value} $unit" }
}
