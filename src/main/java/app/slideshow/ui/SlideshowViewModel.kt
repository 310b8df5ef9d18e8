package app.slideshow.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.main.AppProvider
import library.MediaLibrary

/** The slideshow libraries that an album picker offers. */
class SlideshowViewModel(application: Application) : AndroidViewModel(application) {
    val libraries: List<MediaLibrary> = AppProvider.provideSourceList(application)
}
