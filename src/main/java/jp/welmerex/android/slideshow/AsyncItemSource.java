/*
 * Adapts a Paging AsyncPagingDataDiffer to ItemSource. Submitted PagingData is diffed with the
 * given item callback, list changes are reported to the update callback, and counts and items are
 * read straight from the differ. The two executors become the differ's main and background
 * coroutine dispatchers.
 */
package jp.welmerex.android.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.paging.AsyncPagingDataDiffer;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.concurrent.Executor;

import kotlinx.coroutines.ExecutorsKt;

/**
 * Wraps an AsyncPagingDataDiffer, built from the diff callback, the update callback and both
 * executors as coroutine dispatchers.
 */
final class AsyncItemSource implements ItemSource {

    private final AsyncPagingDataDiffer<SlideshowView.Item> differ;

    /**
     * Kept so getUpdateCallback returns the same callback the differ reports to, which lets
     * SwitchingSource detach it later.
     */
    private final ListUpdateCallback updateCallback;

    AsyncItemSource(Executor mainExecutor, Executor backgroundExecutor, ListUpdateCallback updateCallback, DiffUtil.ItemCallback<SlideshowView.Item> diffCallback) {
        differ = new AsyncPagingDataDiffer<>(
                diffCallback,
                updateCallback,
                ExecutorsKt.from(mainExecutor),
                ExecutorsKt.from(backgroundExecutor));

        this.updateCallback = updateCallback;
    }

    @Override
    public int getCount() {
        return differ.getItemCount();
    }

    @Override
    public ListUpdateCallback getUpdateCallback() {
        return updateCallback;
    }

    @Override
    public void submitList(@NonNull Lifecycle lifecycle, @Nullable PagingData pagedList) {

        if (pagedList == null) {
            // A null list is replaced by an empty one before it reaches the differ.
            pagedList = PagingData.empty();
        }

        differ.submitData(lifecycle, pagedList);
    }

    @Override
    public Object getItem(int position) {
        // Reading through the differ also tells Paging which position was accessed, which can
        // trigger loading of nearby pages.
        return differ.getItem(position);
    }
}
