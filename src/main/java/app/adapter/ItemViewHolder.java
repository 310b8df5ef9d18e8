/*
 * Binds a ListItem to a RecyclerView holder and routes clicks and long clicks on its view to the
 * given listeners, through two handlers created once and reused across binds. bind must come
 * before unbind, because unbind reads the bound item to decide which view listeners to clear.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null before the first bind and after unbind; the handlers pass it to the listeners.
     */
    private ListItem item;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored without a listener or while the holder has no adapter position.
            if (clickListener == null || getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            clickListener.onItemClick(getItem(), view);
        }
    };
    private View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long click unconsumed when there is no listener or no
            // adapter position.
            if (longClickListener == null || getBindingAdapterPosition() == RecyclerView.NO_POSITION) return false;
            return longClickListener.onItemLongClick(getItem(), view);
        }
    };

    public ItemViewHolder(View holder) {
        super(holder);
    }

    public void bind(ListItem item, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.item = item;

        // A listener is installed only when one is given and the item allows the gesture;
        // otherwise neither the view nor the field changes.
        if (clickListener != null && item.isClickable()) {
            itemView.setOnClickListener(clickHandler);

            this.clickListener = clickListener;
        }

        if (longClickListener != null && item.isLongClickable()) {
            itemView.setOnLongClickListener(longClickHandler);
            this.longClickListener = longClickListener;
        }
    }

    public void unbind() {
        if (clickListener != null && item.isClickable()) {
            itemView.setOnClickListener(null);
        }
        if (longClickListener != null && item.isLongClickable()) {
            itemView.setOnLongClickListener(null);
        }

        // Cleared only after the view listeners, because the checks above need item and the
        // listener fields.
        item = null;
        clickListener = null;
        longClickListener = null;
    }

    public ListItem getItem() {
        return item;
    }

}
