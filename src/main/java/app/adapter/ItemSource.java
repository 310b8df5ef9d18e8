/*
 * Counted, position-indexed list of ListItem values that observers can watch for range changes.
 */
package app.adapter;

public interface ItemSource {

    public int getCount();

    public void registerObserver(ItemRangeObserver observer);

    public void unregisterObserver(ItemRangeObserver observer);

    public ListItem getItem(int position);

}
