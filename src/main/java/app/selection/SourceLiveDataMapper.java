package app.selection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.g0_2;

import app.album.AlbumItem;

import wa.l_2;

import xa.p_2;

/**
 * Holds no state, so one shared INSTANCE serves all callers. A null album or null live data maps
 * to a new g0_2, never null.
 */
final class SourceLiveDataMapper extends p_2 implements l_2 {
    public static final SourceLiveDataMapper INSTANCE = new SourceLiveDataMapper();

    public final LiveData mapToLiveData(AlbumItem albumItem) {
        LiveData data;
        if (albumItem != null && (data = albumItem.getLiveData()) != null) {
            return data;
        }
        return new g0_2();
    }

    SourceLiveDataMapper() {
        super(1);
    }

    @Override
    public Object r(Object obj) {
        return mapToLiveData((AlbumItem) obj);
    }
}
