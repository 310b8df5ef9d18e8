package mainslideshow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.main.AppProvider
import com.valvotia.android.apps.music.slideshow.util.SlideshowAlbumPreferenceValue

/**
 * The main slideshow settings page's data: the album chosen in the main settings.
 */
class MainSlideshowViewModel(application: Application) : AndroidViewModel(application) {
  @Suppress("UNCHECKED_CAST")
  private val album = AppProvider.provideMainPreferenceRepository(application).slideshowAlbum as LiveData<SlideshowAlbumPreferenceValue>

  fun slideshowAlbum(): LiveData<SlideshowAlbumPreferenceValue> = album
}
