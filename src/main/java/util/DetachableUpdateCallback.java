/*
 * Forwards each insert, remove, move and change to the wrapped ListUpdateCallback while one is
 * set. Once detach clears the reference, updates from a diff that finishes later reach nothing.
 */
package util;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ListUpdateCallback;

/**
 * Passes list updates on until it is detached; later ones are dropped.
 */
public final class DetachableUpdateCallback implements ListUpdateCallback {
    private ListUpdateCallback callback;

    public DetachableUpdateCallback(ListUpdateCallback callback) {
        this.callback = callback;
    }

    public void detach() {
        // Dropping the reference also lets the wrapped callback be garbage-collected while this
        // wrapper is still held.
        callback = null;
    }

    @Override
    public void onInserted(int position, int count) {
        if (callback != null) callback.onInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        if (callback != null) callback.onRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        if (callback != null) callback.onMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count, @Nullable Object payload) {
        if (callback != null) callback.onChanged(position, count, payload);
    }
}
