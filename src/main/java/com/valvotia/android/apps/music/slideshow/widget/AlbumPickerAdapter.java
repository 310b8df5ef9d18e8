/*
 * Keeps a paged list of slide items in which at most one key is selected, and reports each change
 * of that selection. A row click checks that row's view at once and passes the item's key to
 * setSelectedTitle. That method ignores a value equal to the current one. Otherwise it stores the
 * key, calls every registered listener, and refreshes the rows of each RecyclerView the adapter is
 * attached to, so their checked marks follow the selection. Both lists are copy-on-write, so
 * listeners or views added or removed during an iteration don't break it.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.diff.SlideItem;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import tasks.TaskRunner;

final class AlbumPickerAdapter extends PagingDataAdapter {
    /**
     * RecyclerViews currently using this adapter, tracked so that a selection change can refresh
     * each of them.
     */
    private final CopyOnWriteArrayList attachedRecyclerViews = new CopyOnWriteArrayList();

    private final CopyOnWriteArrayList listeners;
    /**
     * Holds the chosen item's key, not its display title, and starts as null.
     */
    private String selectedTitle;

    /**
     * Interface for listeners that are tracking album selection changes.
     */
    public interface SelectionListener {
        void onSelectionChanged(String str);
    }

    public AlbumPickerAdapter() {
        super(SlideItem.SlideItemCallback.instance);
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Calls listeners in the order they were added, iterating over a snapshot of the list.
     */
    private final void notifyAlbumSelected(String str) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SelectionListener) it.next()).onSelectionChanged(str);
        }
    }

    /**
     * Checks the row before the refresh so the tap shows at once. A null item from getItem clears
     * the selection instead of setting one.
     */
    private static final void onItemClick(AlbumViewHolder holder, AlbumPickerAdapter adapter, View view) {
        holder.markChecked();
        SlideItem item = (SlideItem) adapter.getItem(holder.getBindingAdapterPosition());
        adapter.setSelectedTitle(item != null ? item.getKey() : null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.attachedRecyclerViews.addIfAbsent(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.attachedRecyclerViews.remove(recyclerView);
    }

    public final void addSelectionListener(SelectionListener selectionListener) {
        // Only a listener that was not already registered is added. It is then handed a
        // SelectionNotifier, so it can learn the current selection without waiting for the next
        // change.
        if (this.listeners.addIfAbsent(selectionListener)) {
            TaskRunner.run(new SelectionNotifier(selectionListener, this));
        }
    }

    public void bindItem(AlbumViewHolder holder, int i) {
        SlideItem item = (SlideItem) getItem(i);
        // A null item leaves the holder untouched. Otherwise the row shows the title, falling back
        // to the key when the title is null, and is checked when the key equals the selection (two
        // nulls compare equal).
        if (item != null) {
            String title = item.getTitle();
            if (title == null) {
                title = item.getKey();
            }
            holder.bindTitle(title, Intrinsics.areEqual(this.selectedTitle, item.getKey()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((AlbumViewHolder) viewHolder, i);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        AlbumViewHolder holder = AlbumViewHolder.FACTORY.create(viewGroup);
        // The holder's position is read at click time, so rebinding a recycled holder to another
        // item needs no new listener.
        holder.itemView.setOnClickListener(view -> onItemClick(holder, this, view));
        return holder;
    }

    public final String getSelectedTitle() {
        return this.selectedTitle;
    }

    public final void setSelectedTitle(String str) {
        if (!Intrinsics.areEqual(this.selectedTitle, str)) {
            this.selectedTitle = str;
            notifyAlbumSelected(str);
            // Maps each attached view to its layout manager through LayoutManagerGetter.
            for (Iterator it = SequencesKt.map(CollectionsKt.asSequence(this.attachedRecyclerViews), LayoutManagerGetter.INSTANCE).iterator(); it.hasNext(); ) {
                RecyclerView.LayoutManager layoutManager = (RecyclerView.LayoutManager) it.next();
                // Linear layouts get notifyItemRangeChanged over the inclusive visible range, e.g. 3
                // and 7 give start 3, count 5. Any other layout manager, or a null one, takes the
                // notifyDataSetChanged() branch.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    notifyItemRangeChanged(first, (linearLayoutManager.findLastVisibleItemPosition() - first) + 1);
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }
}
