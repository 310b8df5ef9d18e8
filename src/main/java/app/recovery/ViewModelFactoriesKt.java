package app.recovery;

import androidx.lifecycle.b1_2;

public abstract class ViewModelFactoriesKt {
    /** Wraps {@code create} in a {@link StateViewModelFactory}. */
    public static final b1_2.b_2 createViewModelFactory(wa.a_2 create) {
        xa.n_2.f(create, "create");

        // Each call makes a new factory, and create is not invoked here.
        return new StateViewModelFactory(create);
    }
}
