/*
 * Receives range changes from an ItemSource; each call names the source, so one observer can serve
 * several sources.
 */
package app.adapter;

public interface ItemRangeObserver {

    public void onItemRangeChanged(ItemSource source, int position, int itemCount, Object payload);

    public void onItemRangeInserted(ItemSource source, int position, int itemCount);

    public void onItemRangeRemoved(ItemSource source, int position, int itemCount);

    public void onItemRangeMoved(ItemSource source, int fromPosition, int toPosition);

}
