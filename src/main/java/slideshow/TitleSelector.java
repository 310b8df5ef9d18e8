/*
 * Picks the second element of the album-selection pair as the title string. It is used with
 * Transformations.map.
 */
package slideshow;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TitleSelector extends Lambda implements Function1 {
    public static final TitleSelector INSTANCE = new TitleSelector();

    public final String selectTitle(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
        // A null second element passes through as a null title, and a non-String element throws
        // ClassCastException.
        return (String) pair.component2();
    }

    TitleSelector() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return selectTitle((Pair) o);
    }
}
