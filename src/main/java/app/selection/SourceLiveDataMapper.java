package app.selection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import library.MediaLibrary;

import slideshow.LibraryStatus;

/**
 * Holds no state, so one shared INSTANCE serves all callers. A null album or null live data maps
 * to a new MutableLiveData, never null.
 */
final class SourceLiveDataMapper extends Lambda implements Function1 {
    public static final SourceLiveDataMapper INSTANCE = new SourceLiveDataMapper();

    public final LiveData<LibraryStatus> mapToLiveData(MediaLibrary albumItem) {
        LiveData<LibraryStatus> data;
        if (albumItem != null && (data = albumItem.getLiveData()) != null) {
            return data;
        }
        return new MutableLiveData<>();
    }

    SourceLiveDataMapper() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        return mapToLiveData((MediaLibrary) obj);
    }
}
