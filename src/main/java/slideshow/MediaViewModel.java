/*
 * Exposes the slideshow's display state as LiveData for the UI: album title, load status, paged
 * photos, scale type, color filter, animation and transition settings and timing. Every stream is
 * derived from the SlideshowTrackViewModel repository in the constructor. The album-selection pair
 * drives title, status and photos. The other settings are deduplicated with distinctUntilChanged
 * so observers see only real changes. Paging streams are cached in the view model scope, so they
 * live until the view model is cleared.
 */
package slideshow;

import android.app.Application;
import android.graphics.ColorFilter;
import android.widget.ImageView;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelKt;
import androidx.paging.PagingData;
import androidx.paging.PagingLiveData;

import app.main.AppProvider;
import app.slideshow.data.SlideshowTrackViewModel;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import library.MediaLibrary;

import livedata.CombineKt;

import mediastore.slideshow.PhotoItem;

public final class MediaViewModel extends AndroidViewModel {
    /**
     * Obtained per Application from AppProvider. Every exposed stream reads from it.
     */
    private final SlideshowTrackViewModel repository;

    private final LiveData title;

    private final LiveData animationType;

    private final LiveData colorFilters;

    private final LiveData animationTiming;

    private final LiveData libraryStatus;

    private final LiveData photos;

    private final LiveData scaleType;

    private final LiveData transitionType;

    public MediaViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.repository = AppProvider.INSTANCE.provideSlideshowTrackViewModel(application);
        // libraryStatus, title and photos all follow the album selection pair; each new pair swaps in
        // that album's sources.
        LiveData liveData = Transformations.switchMap(this.repository.getAlbumSelection(), ItemsSelector.INSTANCE);
        // TitleSelector takes the pair's second element as the title.
        this.title = Transformations.map(this.repository.getAlbumSelection(), TitleSelector.INSTANCE);
        this.libraryStatus = liveData;
        // Local class so it can capture this view model for viewModelScope when caching the paging
        // stream.
        final class SectionsMapper extends Lambda implements Function1 {
            public LiveData mapPhotos(Pair pair) {
                Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
                final MediaLibrary first = (MediaLibrary) pair.component1();
                // A null second element loads every photo, and a non-null one loads only the
                // photos for that value.
                final String second = (String) pair.component2();
                MediatorLiveData mediatorLiveData = new MediatorLiveData();
                MediaViewModel viewModel = MediaViewModel.this;
                // Starts at null, so once switchMap attaches this mediator, observers get null
                // before the first PagingData of the newly selected album.
                mediatorLiveData.setValue(null);
                // cachedIn keeps one shared paging stream per selection in viewModelScope, so
                // re-observing does not restart loading.
                LiveData flow = second == null ? PagingLiveData.cachedIn(first.loadAllPhotos(MediaLibrary.PAGE_SIZE, null), ViewModelKt.getViewModelScope(viewModel)) : PagingLiveData.cachedIn(first.loadAlbumPhotos(second, MediaLibrary.PAGE_SIZE, null), ViewModelKt.getViewModelScope(viewModel));
                PostValueFunction postValueFunction = new PostValueFunction(mediatorLiveData);
                // Each PagingData from the flow is reposted to the mediator through postValue, via
                // the wrapper adapting the function to an Observer.
                mediatorLiveData.addSource(flow, new ObserverWrapper(postValueFunction));
                return mediatorLiveData;
            }

            SectionsMapper() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                return mapPhotos((Pair) o);
            }
        }
        this.photos = Transformations.switchMap(this.repository.getAlbumSelection(), new SectionsMapper());
        // Repeated equal scale types are dropped before reaching observers.
        this.scaleType = Transformations.distinctUntilChanged(this.repository.getImageScaleType());
        // Deduplicating before the map means a new ColorFilter is built only when the filter type
        // actually changes.
        this.colorFilters = Transformations.map(Transformations.distinctUntilChanged(this.repository.getImageFilterType()), ColorFilterMapper.INSTANCE);
        // ProgressMapper returns a LiveData for each combined value, and switchMap with
        // IdentityMapper flattens it. The final distinctUntilChanged drops equal duration and
        // fraction pairs.
        this.animationTiming = Transformations.distinctUntilChanged(Transformations.switchMap(CombineKt.combine(this.repository.getAnimationDuration(), this.repository.getTransitionDuration(), ProgressMapper.INSTANCE), IdentityMapper.INSTANCE));
        this.animationType = Transformations.distinctUntilChanged(this.repository.getAnimationType());
        this.transitionType = Transformations.distinctUntilChanged(this.repository.getTransitionType());
    }

    public final LiveData<String> getTitle() {
        return this.title;
    }

    public final LiveData<Integer> getAnimationType() {
        return this.animationType;
    }

    public final LiveData<ColorFilter> getColorFilters() {
        return this.colorFilters;
    }

    /**
     * Pairs a duration with a fraction clamped to the range 0 to 1 by ProgressMapper.
     */
    public final LiveData<Pair<Long, Float>> getAnimationTiming() {
        return this.animationTiming;
    }

    public final LiveData<LibraryStatus> getLibraryStatus() {
        return this.libraryStatus;
    }

    /**
     * Emits null first for each new selection, then PagingData pages.
     */
    public final LiveData<PagingData<PhotoItem>> getPhotos() {
        return this.photos;
    }

    public final LiveData<ImageView.ScaleType> getScaleType() {
        return this.scaleType;
    }

    public final LiveData<Integer> getTransitionType() {
        return this.transitionType;
    }
}
