/*
 * Turns a pair of a duration and a current value into a LiveData holding the duration and the
 * completed fraction of it.
 */
package slideshow;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProgressMapper extends Lambda implements Function1 {
    public static final ProgressMapper INSTANCE = new ProgressMapper();

    public final LiveData toProgress(Pair pair) {
        Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
        Long duration = (Long) pair.component1();
        Long current = (Long) pair.component2();
        // If either value is null, the result is a LiveData that never holds a value, so nothing
        // is emitted for that pair.
        if (duration == null || current == null) {
            return new MutableLiveData();
        }
        // A duration of zero or less gives a fraction of 0, which avoids dividing by zero.
        boolean z = duration.longValue() > 0;
        // For example, 4000 and 1000 give 0.25. A current value of 5000 against 4000 clamps to
        // 1.0.
        float percent = z ? current.longValue() >= duration.longValue() ? 1.0f : ((float) current.longValue()) / ((float) duration.longValue()) : 0.0f;
        Pair it = new Pair(duration, Float.valueOf(percent));
        MutableLiveData mutableLiveData = new MutableLiveData();
        // Posted rather than set, so the value arrives on the main thread after this returns.
        mutableLiveData.postValue(it);
        return mutableLiveData;
    }

    ProgressMapper() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return toProgress((Pair) o);
    }
}
