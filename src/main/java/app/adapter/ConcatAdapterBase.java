package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of item sources, shown one after another. The view type of a
 * row is its item's layout. Changes the sources report (an artist group expanding, say) are passed
 * on to the RecyclerView at their place in the whole list.
 */
public abstract class ConcatAdapterBase extends RecyclerView.Adapter<ItemViewHolder> implements ItemRangeObserver {

    private final List<ItemSource> sources = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** Replaces the shown sources with these. */
    public void submitList(Collection<? extends ItemSource> list) {
        for (ItemSource source : sources) {
            source.unregisterObserver(this);
        }
        sources.clear();
        sources.addAll(list);
        for (ItemSource source : sources) {
            source.registerObserver(this);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ItemUtils.countItems(sources);
    }

    @Override
    public int getItemViewType(int position) {
        return ItemUtils.getItemAt(sources, position).getItemLayoutRes();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (int i = 0; i < getItemCount(); i++) {
            ListItem item = ItemUtils.getItemAt(sources, i);
            if (item.getItemLayoutRes() == viewType) {
                return item.onCreateViewHolder(itemView);
            }
        }
        throw new IllegalStateException("No item for view type " + viewType);
    }

    /**
     * The holder is bound to the item first (which starts its coroutine scope), then the item
     * fills the holder's views.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ListItem item = ItemUtils.getItemAt(sources, position);
        holder.bind(item, itemClickListener, itemLongClickListener);
        item.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        holder.unbind();
    }

    @Override
    public void onItemRangeChanged(ItemSource source, int position, int itemCount, Object payload) {
        notifyItemRangeChanged(itemsBefore(source) + position, itemCount, payload);
    }

    @Override
    public void onItemRangeInserted(ItemSource source, int position, int itemCount) {
        notifyItemRangeInserted(itemsBefore(source) + position, itemCount);
    }

    @Override
    public void onItemRangeRemoved(ItemSource source, int position, int itemCount) {
        notifyItemRangeRemoved(itemsBefore(source) + position, itemCount);
    }

    @Override
    public void onItemRangeMoved(ItemSource source, int fromPosition, int toPosition) {
        int before = itemsBefore(source);
        notifyItemMoved(before + fromPosition, before + toPosition);
    }

    private int itemsBefore(ItemSource source) {
        return ItemUtils.countItems(sources.subList(0, sources.indexOf(source)));
    }

}
