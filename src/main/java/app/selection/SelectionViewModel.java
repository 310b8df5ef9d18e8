/*
 * Exposes two views of the selected MediaLibrary: its LibraryStatus live data and a paged stream
 * of AlbumItem. setSourceValue feeds sourceLiveData, which is filtered so that only a changed
 * value passes on. Both outputs switch to new sources from that filtered stream. The paged data is
 * cached in the view-model scope, so it is shared while this ViewModel lives.
 */
package app.selection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;
import androidx.paging.PagingData;
import androidx.paging.PagingLiveData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import library.MediaLibrary;

import mediastore.slideshow.AlbumItem;

import slideshow.LibraryStatus;

public class SelectionViewModel extends ViewModel {
    private final MutableLiveData<MediaLibrary> sourceLiveData = new MutableLiveData<>();
    /**
     * Setting an equal MediaLibrary again does not reach either switch map, so status and paging
     * are not reloaded.
     */
    private final LiveData<MediaLibrary> distinctSource = Transformations.distinctUntilChanged(sourceLiveData);
    /**
     * Switches to the selected library's status live data, and SourceLiveDataMapper turns null
     * into an empty MutableLiveData.
     */
    private final LiveData<LibraryStatus> displayData = Transformations.switchMap(distinctSource, SourceLiveDataMapper.INSTANCE);

    /**
     * Set in the constructor by a mapper that needs this ViewModel's scope.
     */
    private final LiveData<PagingData<AlbumItem>> switchedData;

    public final LiveData<PagingData<AlbumItem>> getSwitchedData() {
        return this.switchedData;
    }

    /**
     * Returns the last value set, before the filter, and null before any setSourceValue.
     */
    public final MediaLibrary getSourceValue() {
        return this.sourceLiveData.getValue();
    }

    public final LiveData<LibraryStatus> getDisplayData() {
        return this.displayData;
    }

    public SelectionViewModel() {
        // A null album or null paged data maps to a fresh MutableLiveData, never null.
        final class SwitchMapper extends Lambda implements Function1 {
            public final LiveData<PagingData<AlbumItem>> mapToLiveData(MediaLibrary albumItem) {
                LiveData<PagingData<AlbumItem>> data;
                if (albumItem != null) {
                    LiveData<PagingData<AlbumItem>> pagedData = albumItem.loadAlbums(MediaLibrary.PAGE_SIZE, null);
                    if (pagedData != null) {
                        // cachedIn shares one paging stream among observers and ties it to
                        // viewModelScope, so it is cancelled when the ViewModel is cleared.
                        data = PagingLiveData.cachedIn(pagedData, ViewModelKt.getViewModelScope(SelectionViewModel.this));
                        if (data != null) {
                            return data;
                        }
                    }
                }
                // An empty MutableLiveData emits nothing, so observers get no pages instead of a
                // null source.
                data = new MutableLiveData<>();
                return data;
            }

            SwitchMapper() {
                super(1);
            }

            @Override
            public Object invoke(Object obj) {
                return mapToLiveData((MediaLibrary) obj);
            }
        }
        // Both switch maps observe distinctSource, so once they are observed a single
        // setSourceValue updates both outputs.
        this.switchedData = Transformations.switchMap(distinctSource, new SwitchMapper());
    }

    /**
     * Must run on the main thread, as MutableLiveData.setValue requires.
     */
    public final void setSourceValue(MediaLibrary albumItem) {
        sourceLiveData.setValue(albumItem);
    }
}
