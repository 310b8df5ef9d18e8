package app.recovery;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

/** Builds the view model by calling {@code create}, whatever class is asked for. */
final class StateViewModelFactory implements ViewModelProvider.Factory {
    private final Function0 create;

    StateViewModelFactory(Function0 create) {
        this.create = create;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) create.invoke();
    }
}
