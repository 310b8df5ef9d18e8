/*
 * Stand-in (library): paging-runtime's LoadStateAdapter, which the registry does not serve. One
 * row while the load state is Loading or Error, none otherwise.
 */
package androidx.paging

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class LoadStateAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    var loadState: LoadState = LoadState.NotLoading(endOfPaginationReached = false)
        set(value) {
            if (field == value) return
            val wasShown = displayLoadStateAsItem(field)
            val shown = displayLoadStateAsItem(value)
            field = value
            when {
                wasShown && !shown -> notifyItemRemoved(0)
                !wasShown && shown -> notifyItemInserted(0)
                shown -> notifyItemChanged(0)
            }
        }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = onCreateViewHolder(parent, loadState)

    final override fun onBindViewHolder(holder: VH, position: Int) = onBindViewHolder(holder, loadState)

    /**
     * Every row gets view type 0 here; paging-runtime's adapter takes it from an overridable
     * getStateViewType, which this stub lacks.
     */
    final override fun getItemCount() = if (displayLoadStateAsItem(loadState)) 1 else 0

    abstract fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): VH

    abstract fun onBindViewHolder(holder: VH, loadState: LoadState)

    open fun displayLoadStateAsItem(loadState: LoadState) = loadState is LoadState.Loading || loadState is LoadState.Error
}
