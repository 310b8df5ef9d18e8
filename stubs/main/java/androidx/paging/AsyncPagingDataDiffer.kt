/*
 * Stand-in (library): paging-runtime's AsyncPagingDataDiffer, which the registry does not serve.
 * Only the members the app calls, over paging-common's PagingDataPresenter. After each update of
 * the presented pages the update callback gets the DiffUtil difference between the list shown
 * before and the one shown now (worked out on the main context).
 */
package androidx.paging

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class AsyncPagingDataDiffer<T : Any>(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val updateCallback: ListUpdateCallback,
    mainDispatcher: CoroutineContext,
    @Suppress("UNUSED_PARAMETER") workerDispatcher: CoroutineContext,
) {
    private var shown: List<T?> = emptyList()

    private val presenter = object : PagingDataPresenter<T>(mainDispatcher) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {}
    }

    init {
        presenter.addOnPagesUpdatedListener { dispatchUpdates(presenter.snapshot().toList()) }
    }

    private fun dispatchUpdates(next: List<T?>) {
        val previous = shown
        shown = next
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = previous.size
            override fun getNewListSize() = next.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                matches(previous[oldPosition], next[newPosition], diffCallback::areItemsTheSame)
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                matches(previous[oldPosition], next[newPosition], diffCallback::areContentsTheSame)
        }).dispatchUpdatesTo(updateCallback)
    }

    private fun matches(old: T?, new: T?, same: (T, T) -> Boolean) =
        if (old == null || new == null) old == new else same(old, new)

    val itemCount: Int
        get() = presenter.size

    fun getItem(index: Int): T? = presenter[index]

    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) {
        lifecycle.coroutineScope.launch { presenter.collectFrom(pagingData) }
    }

    fun retry() = presenter.retry()

    fun addLoadStateListener(listener: (CombinedLoadStates) -> Unit) = presenter.addLoadStateListener(listener)
}
