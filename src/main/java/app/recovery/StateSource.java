package app.recovery;

import androidx.lifecycle.LiveData;

/** Exposes state as LiveData. */
public interface StateSource {
    /**
     * Raw LiveData, so this interface does not fix the value type.
     */
    LiveData getStateLiveData();
}
