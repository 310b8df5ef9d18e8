package app.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An item source made of child sources, in the order getAdapterAt gives them. It observes its
 * children and passes their changes on to its own observers, with positions shifted by the items
 * of the children before them.
 */
public abstract class AdapterBase implements ItemSource, ItemRangeObserver {

    private final List<ItemRangeObserver> observers = new ArrayList<>();

    /** The child source at index position (an index of sources, not of items). */
    public abstract ItemSource getAdapterAt(int position);

    /** The index of a child source, or -1. */
    public abstract int indexOfAdapter(ItemSource adapter);

    /** The number of child sources. */
    public abstract int getItemCount();

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            count += getAdapterAt(i).getCount();
        }
        return count;
    }

    @Override
    public ListItem getItem(int position) {
        int before = 0;
        for (int i = 0; i < getItemCount(); i++) {
            ItemSource adapter = getAdapterAt(i);
            int count = adapter.getCount();
            if (position < before + count) {
                return adapter.getItem(position - before);
            }
            before += count;
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + before + " items");
    }

    /** Starts observing the new children; subclasses store them. */
    public void addAll(Collection collection) {
        for (Object adapter : collection) {
            ((ItemSource) adapter).registerObserver(this);
        }
    }

    @Override
    public void registerObserver(ItemRangeObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterObserver(ItemRangeObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onItemRangeChanged(ItemSource source, int position, int itemCount, Object payload) {
        int start = itemsBefore(source) + position;
        for (ItemRangeObserver observer : observers) {
            observer.onItemRangeChanged(this, start, itemCount, payload);
        }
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
        for (ItemRangeObserver observer : observers) {
            observer.onItemRangeMoved(this, before + fromPosition, before + toPosition);
        }
    }

    protected void notifyItemRangeInserted(int position, int itemCount) {
        for (ItemRangeObserver observer : observers) {
            observer.onItemRangeInserted(this, position, itemCount);
        }
    }

    protected void notifyItemRangeRemoved(int position, int itemCount) {
        for (ItemRangeObserver observer : observers) {
            observer.onItemRangeRemoved(this, position, itemCount);
        }
    }

    private int itemsBefore(ItemSource source) {
        int count = 0;
        for (int i = 0; i < indexOfAdapter(source); i++) {
            count += getAdapterAt(i).getCount();
        }
        return count;
    }

}
