package app.selection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.g0_2;
import androidx.lifecycle.x0_2;
import androidx.lifecycle.y0_2;
import androidx.lifecycle.z0_2;

import app.album.AlbumItem;

import u0.p0_2;

import wa.l_2;

import xa.p_2;

public class SelectionViewModel extends y0_2 {
    private final g0_2 sourceLiveData = new g0_2();
    private final LiveData distinctSource = x0_2.a(sourceLiveData);
    private final LiveData displayData = x0_2.c(distinctSource, SourceLiveDataMapper.INSTANCE);

    /**
     * Assigned in the constructor because SwitchMapper needs SelectionViewModel.this. Field
     * initializers have already set distinctSource by then.
     */
    private final LiveData switchedData;

    public final LiveData getSwitchedData() {
        return this.switchedData;
    }

    public final AlbumItem getSourceValue() {
        return (AlbumItem) this.sourceLiveData.f();
    }

    public final LiveData getDisplayData() {
        return this.displayData;
    }

    public SelectionViewModel() {
        // A null album or null paged data maps to a fresh g0_2, never null. The arguments 0, null,
        // 3 are passed unchanged.
        final class SwitchMapper extends p_2 implements l_2 {
            public final LiveData mapToLiveData(AlbumItem albumItem) {
                LiveData data;
                if (albumItem != null) {
                    LiveData pagedData = AlbumItem.getPagedLiveData$default(albumItem, 0, null, 3, null);
                    if (pagedData != null) {
                        data = p0_2.a(pagedData, z0_2.a(SelectionViewModel.this));
                        if (data != null) {
                            return data;
                        }
                    }
                }
                data = new g0_2();
                return data;
            }

            SwitchMapper() {
                super(1);
            }

            @Override
            public Object r(Object obj) {
                return mapToLiveData((AlbumItem) obj);
            }
        }
        // displayData and switchedData both derive from distinctSource, so each source change
        // drives both.
        this.switchedData = x0_2.c(distinctSource, new SwitchMapper());
    }

    public final void setSourceValue(AlbumItem albumItem) {
        // Both derived streams follow whatever value is set here, including null.
        sourceLiveData.p(albumItem);
    }
}
