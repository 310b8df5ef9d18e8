package app.adapter;

import android.view.View;

/**
 * One row of the list: an item source of exactly one item, itself. It names its layout, creates
 * the holder for an inflated row of that layout and binds itself to the holder.
 */
public abstract class ListItem implements ItemSource {

    public abstract int getItemLayoutRes();

    public abstract ItemViewHolder onCreateViewHolder(View itemView);

    public abstract void onBindViewHolder(ItemViewHolder holder, int position);

    public boolean isClickable() {
        return true;
    }

    public boolean isLongClickable() {
        return true;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public ListItem getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Wanted item at " + position + " but there is only 1 item");
        }
        return this;
    }

    /**
     * An item never changes its own count, so it has nothing to report to an observer.
     */
    @Override
    public void registerObserver(ItemRangeObserver observer) {
    }

    @Override
    public void unregisterObserver(ItemRangeObserver observer) {
    }

}
