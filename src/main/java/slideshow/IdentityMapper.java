/*
 * Returns the LiveData it receives unchanged. Used with switchMap to flatten a LiveData of
 * LiveData into the inner stream.
 */
package slideshow;

import androidx.lifecycle.LiveData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class IdentityMapper extends Lambda implements Function1 {
    public static final IdentityMapper INSTANCE = new IdentityMapper();

    IdentityMapper() {
        super(1);
    }

    /**
     * Passing the same instance back lets switchMap observe it directly, so no copy or extra
     * source is created.
     */
    public final LiveData identity(LiveData it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it;
    }

    @Override
    public Object invoke(Object o) {
        return identity((LiveData) o);
    }
}
