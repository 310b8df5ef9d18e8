package trackpreference

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.preference.PreferenceDataStore
import app.main.AppProvider
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue

/**
 * One track's settings: its track-extras row as an editable data store, and its album choice. A
 * null part of the track gives the text "null", as the row's key does.
 */
class TrackPreferenceViewModel(application: Application) : AndroidViewModel(application) {
  private val repository = AppProvider.provideSlideshowPreferenceRepository(application)
  private val track = MutableLiveData<List<String>>()

  private val dataStore = track.switchMap { (title, artist, album) ->
    repository.getEditableAlbumPreference(title, artist, album)
  }

  private val album = track.switchMap { (title, artist, album) ->
    repository.getAlbumPreference(title, artist, album)
  }

  fun setTrackInfo(title: String?, artist: String?, album: String?) {
    track.value = listOf("$title", "$artist", "$album")
  }

  fun preferenceScreenLiveData(): LiveData<PreferenceDataStore> = dataStore

  fun slideshowAlbum(): LiveData<SlideshowAlbumPreferenceValue> = album
}
