/*
 * Keeps one header source at source index 0, with its children after it, so child i is source
 * index i + 1. addAll registers the new children, stores them and reports their items as inserted
 * after the existing ones.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A header followed by its child sources, always shown.
 */
public class SectionAdapter extends AdapterBase {

    private final ItemSource header;
    private final List<ItemSource> children = new ArrayList<>();

    public SectionAdapter(ItemSource header) {
        this.header = header;
    }

    @Override
    public void addAll(Collection collection) {
        // An empty batch returns here, so no zero-length insert is reported.
        if (collection.isEmpty()) return;

        super.addAll(collection);
        // Taken before the children are stored, so it is the first new item's position.
        int position = getCount();
        for (Object adapter : collection) {
            children.add((ItemSource) adapter);
        }
        notifyItemRangeInserted(position, ItemUtils.countItems(collection));
    }

    @Override
    public ItemSource getAdapterAt(int position) {
        return position == 0 ? header : children.get(position - 1);
    }

    @Override
    public int indexOfAdapter(ItemSource adapter) {
        if (adapter == header) {
            return 0;
        }
        int index = children.indexOf(adapter);
        return index >= 0 ? index + 1 : -1;
    }

    @Override
    public int getItemCount() {
        return 1 + children.size();
    }

}
