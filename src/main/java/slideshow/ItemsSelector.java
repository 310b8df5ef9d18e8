package slideshow;

import androidx.lifecycle.LiveData;

import library.MediaLibrary;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ItemsSelector extends Lambda implements Function1 {
    public static final ItemsSelector INSTANCE = new ItemsSelector();

    /**
     * Only the album matters here; the second element never changes the items. A null album throws
     * when getLiveData is called.
     */
    public final LiveData selectItems(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
        MediaLibrary it = (MediaLibrary) pair.component1();
        return it.getLiveData();
    }

    ItemsSelector() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return selectItems((Pair) o);
    }
}
