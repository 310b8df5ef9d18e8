/*
 * Defines the item list a slideshow reads from: a count, item lookup by position, and submission
 * of PagingData tied to a lifecycle.
 */
package jp.welmerex.android.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.ListUpdateCallback;


/**
 * 画像データソースの操作。
 */
interface ItemSource {

    int getCount();

    default boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Implementations that do not expose their callback inherit this throwing default.
     */
    default ListUpdateCallback getUpdateCallback() {
        throw new UnsupportedOperationException();
    }

    void submitList(@NonNull Lifecycle lifecycle, @Nullable PagingData pagedList);

    Object getItem(int position);
}
