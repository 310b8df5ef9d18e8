/*
 * Treats a collection of ItemSource values as one flat list by walking and summing their counts.
 */
package app.adapter;

import java.util.Collection;
import java.util.Iterator;

abstract class ItemUtils {

    static ListItem getItemAt(Collection collection, int position) {
        int x = 0;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            ItemSource adapter = (ItemSource) iterator.next();
            // x holds the items in earlier sources. Example: counts 3 and 4 with position 5: the
            // first gives 3, not above 5; the second gives 7, so item 2 of the second source is
            // returned.
            int i1 = adapter.getCount() + x;
            if (i1 > position) {
                return adapter.getItem(position - x);
            }
            x = i1;
        }

        // Reached when position is at or past the summed total, which the message reports.
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + x + " items");
    }

    static int countItems(Collection collection) {
        int x = 0;
        for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
            ItemSource adapter = (ItemSource) iterator.next();
            x += adapter.getCount();
        }
        return x;
    }

}
