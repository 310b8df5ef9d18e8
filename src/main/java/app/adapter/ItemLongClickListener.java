package app.adapter;

import android.view.View;

/**
 * Returns true when the long click was consumed.
 */
public interface ItemLongClickListener {

    public boolean onItemLongClick(ListItem item, View view);

}
