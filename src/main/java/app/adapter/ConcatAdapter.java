/*
 * Shows a header source followed by child sources that count only while expanded. Range events
 * from sources reach the base class only when expanded or when they come from the header, so
 * collapsed children stay silent. addAll and toggleHeaderVisibility raise their own insert or
 * remove notices for ranges that become visible or hidden. getAdapterAt and indexOfAdapter put the
 * header at position 0 and shift children up by one.
 */
package app.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConcatAdapter extends AdapterBase {

    private final ItemSource header;
    private final List childAdapters = new ArrayList<>();
    private boolean expanded = false;

    /**
     * The header must also implement AttachListener, or the cast below throws ClassCastException;
     * it is told of this adapter during construction.
     */
    public ConcatAdapter(ItemSource header) {
        this.header = header;
        ((AttachListener) header).onAttached(this);
    }

    @Override
    public void onItemRangeChanged(ItemSource source, int position, int itemCount, Object payload) {
        if (shouldNotify(source)) {
            super.onItemRangeChanged(source, position, itemCount, payload);
        }
    }

    @Override
    public void onItemRangeInserted(ItemSource source, int position, int itemCount) {
        if (shouldNotify(source)) {
            super.onItemRangeInserted(source, position, itemCount);
        }
    }

    @Override
    public void onItemRangeRemoved(ItemSource source, int position, int itemCount) {
        if (shouldNotify(source)) {
            super.onItemRangeRemoved(source, position, itemCount);
        }
    }

    @Override
    public void addAll(Collection collection) {
        if (collection.isEmpty()) return;

        super.addAll(collection);

        // While collapsed, the new children are only stored and no insert is reported.
        if (expanded) {
            // The start is read before childAdapters grows, so the inserted range begins where
            // getCount stood before the new children.
            int i = getCount();
            childAdapters.addAll(collection);
            notifyItemRangeInserted(i, ItemUtils.countItems(collection));
        } else {
            childAdapters.addAll(collection);
        }
    }

    @Override
    public void onItemRangeMoved(ItemSource source, int fromPosition, int toPosition) {
        if (shouldNotify(source)) {
            super.onItemRangeMoved(source, fromPosition, toPosition);
        }
    }

    @Override
    public ItemSource getAdapterAt(int position) {
        // Does not consult expanded: position 2 returns the second child even while collapsed, and
        // out-of-range positions throw from List.get.
        return position == 0 ? header : (ItemSource) childAdapters.get(position - 1);
    }

    @Override
    public int indexOfAdapter(ItemSource adapter) {
        if (adapter == header) {
            return 0;
        }
        int index = childAdapters.indexOf(adapter);
        // Example: a child at list index 2 maps to position 3; a source that is neither header nor
        // child gives -1.
        return index >= 0 ? index + 1 : -1;
    }

    public void toggleHeaderVisibility() {
        int i = getCount();
        expanded ^= true;
        int j = getCount();
        // Counts from before and after the flip choose the branch; equal counts go to the insert
        // branch with a count of zero.
        if (i > j) {
            notifyItemRangeRemoved(j, i - j);
        } else {
            notifyItemRangeInserted(i, j - i);
        }
    }

    private boolean shouldNotify(ItemSource source) {
        return expanded || source == header;
    }

    @Override
    public int getItemCount() {
        // Counts sources, not items: collapsed is always 1, and expanded with three children is 4.
        return 1 + (expanded ? childAdapters.size() : 0);
    }

    public boolean isExpanded() {
        return expanded;
    }

}
