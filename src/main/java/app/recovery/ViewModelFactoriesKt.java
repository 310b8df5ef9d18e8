/*
 * Turns a no-argument creation function into a ViewModelProvider.Factory after rejecting a null
 * function.
 */
package app.recovery;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewModelFactoriesKt {
    /** Wraps {@code create} in a {@link StateViewModelFactory}. */
    public static final ViewModelProvider.Factory createViewModelFactory(Function0 create) {
        Intrinsics.checkNotNullParameter(create, "create");

        return new StateViewModelFactory(create);
    }
}
