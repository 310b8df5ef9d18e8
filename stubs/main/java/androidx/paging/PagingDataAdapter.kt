/*
 * Stand-in (library): paging-runtime's PagingDataAdapter, which the registry does not serve. Only
 * the members the app calls: a RecyclerView adapter over an AsyncPagingDataDiffer.
 */
package androidx.paging

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>,
) : RecyclerView.Adapter<VH>() {
    private val differ = AsyncPagingDataDiffer(
        diffCallback, AdapterListUpdateCallback(this), Dispatchers.Main, Dispatchers.Default
    )

    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) = differ.submitData(lifecycle, pagingData)

    fun retry() = differ.retry()

    protected fun getItem(position: Int): T? = differ.getItem(position)

    override fun getItemCount() = differ.itemCount

    /** The footer shows the append state of this adapter's pages. */
    fun withLoadStateFooter(footer: LoadStateAdapter<*>): ConcatAdapter {
        differ.addLoadStateListener { footer.loadState = it.append }
        return ConcatAdapter(this, footer)
    }
}
