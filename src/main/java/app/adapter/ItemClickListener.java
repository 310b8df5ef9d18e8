/*
 * Callback receiving a clicked list item and a view.
 */
package app.adapter;

import android.view.View;

public interface ItemClickListener {

    public void onItemClick(ListItem item, View view);

}
