/*
 * A bound function reference to a MediatorLiveData's postValue, letting each emitted PagingData be
 * pushed into that mediator from any thread.
 */
package slideshow;

import androidx.lifecycle.MediatorLiveData;
import androidx.paging.PagingData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class PostValueFunction extends FunctionReferenceImpl implements Function1 {
    PostValueFunction(Object receiver) {
        // Arguments are the arity, the bound receiver, the owner class, the method name and its
        // JVM signature.
        super(1, receiver, MediatorLiveData.class, "postValue", "postValue(Ljava/lang/Object;)V", 0);
    }

    /**
     * postValue delivers on the main thread later. If several posts happen before delivery, only
     * the last value reaches observers.
     */
    public final void postValue2(PagingData sections) {
        ((MediatorLiveData) this.receiver).postValue(sections);
    }

    @Override
    public Object invoke(Object o) {
        postValue2((PagingData) o);
        // Returns Unit because Function1 must return an object.
        return Unit.INSTANCE;
    }
}
