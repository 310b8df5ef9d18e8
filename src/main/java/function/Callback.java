package function;

import androidx.annotation.NonNull;

/**
 * Receives the result of an operation.
 */
public interface Callback<T> {
    void onResult(@NonNull T result);
}
