/*
 * Holds the executors and callbacks needed to build an AsyncItemSource, creates it on the first
 * submitList, and forwards later lists to it. Until then the count is 0 and every item lookup
 * returns null. List updates reach the given callback through a DetachableUpdateCallback wrapper.
 */
package jp.welmerex.android.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.concurrent.Executor;

import util.DetachableUpdateCallback;

/**
    実際のアイテムソースの切り替え用。
 */
final class SwitchingSource implements ItemSource {

    private final Executor mainExecutor;

    private final Executor backgroundExecutor;

    private final ListUpdateCallback updateCallback;

    private final DiffUtil.ItemCallback<SlideshowView.Item> diffCallback;

    private ItemSource delegate;

    SwitchingSource(Executor mainExecutor, Executor backgroundExecutor, ListUpdateCallback updateCallback, DiffUtil.ItemCallback<SlideshowView.Item> diffCallback) {
        this.mainExecutor = mainExecutor;
        this.backgroundExecutor = backgroundExecutor;
        this.updateCallback = updateCallback;
        this.diffCallback = diffCallback;
    }

    @Override
    public void submitList(@NonNull Lifecycle lifecycle, @Nullable PagingData pagedList) {
        // A new delegate is built only when the current one is absent or is not an
        // AsyncItemSource. A delegate being replaced first has its DetachableUpdateCallback
        // detached.
        if (!(delegate instanceof AsyncItemSource)) {
            if (delegate != null) {
                final ListUpdateCallback oldCallback = delegate.getUpdateCallback();

                if (oldCallback instanceof DetachableUpdateCallback) {
                    ((DetachableUpdateCallback) oldCallback).detach();
                }
            }

            delegate = createDelegate();
        }

        delegate.submitList(lifecycle, pagedList);
    }

    /**
     * Each delegate gets its own wrapper around the shared callback.
     */
    private ItemSource createDelegate() {
        return new AsyncItemSource(
                mainExecutor,
                backgroundExecutor,
                new DetachableUpdateCallback(updateCallback),
                diffCallback
        );
    }

    /**
     * getUpdateCallback is not overridden, so calling it on this class throws the interface's
     * UnsupportedOperationException.
     */
    @Override
    public int getCount() {
        return delegate == null ? 0 : delegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return delegate == null ? null : delegate.getItem(position);
    }

}
