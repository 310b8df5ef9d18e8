package jp.welmerex.android.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.concurrent.Executor;

import pd.i1_2;

import u0.b_2;
import u0.m0_2;

/**
 * Wraps b_2, built from the diff callback, the update callback and both executors passed through
 * i1_2.a.
 */
final class AsyncItemSource implements ItemSource {

    private final b_2 differ;

    private final ListUpdateCallback updateCallback;

    AsyncItemSource(Executor mainExecutor, Executor backgroundExecutor, ListUpdateCallback updateCallback, DiffUtil.ItemCallback<SlideshowView.Item> diffCallback) {
        differ = new b_2(
                diffCallback,
                updateCallback,
                i1_2.a(mainExecutor),
                i1_2.a(backgroundExecutor));

        // Kept so SwitchingSource can reach it through getUpdateCallback().
        this.updateCallback = updateCallback;
    }

    @Override
    public int getCount() {
        return differ.j();
    }

    @Override
    public ListUpdateCallback getUpdateCallback() {
        return updateCallback;
    }

    @Override
    public void submitList(@NonNull Lifecycle lifecycle, @Nullable m0_2 pagedList) {

        if (pagedList == null) {
            // A null list is replaced by m0_2.c() before it reaches the differ.
            pagedList = m0_2.c();
        }

        differ.o(lifecycle, pagedList);
    }

    @Override
    public Object getItem(int position) {
        return differ.i(position);
    }
}
