package app.livedata;

import androidx.lifecycle.Observer;

import kotlincore.Function;

import kotlinfunctions.Function1;

import kotlinjvm.FunctionAdapter;
import xa.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    public FunctionObserver(Function1 function1) {
        Intrinsics.f(function1, "function");
        this.function = function1;
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    /**
     * Equality follows the wrapped function, so two wrappers of the same Function1 count as one
     * observer.
     */
    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // This matches equals by hashing the same delegate.
        return getFunctionDelegate().hashCode();
    }
}
