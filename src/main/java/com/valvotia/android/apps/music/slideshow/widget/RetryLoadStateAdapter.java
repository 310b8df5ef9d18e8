/*
 * Shows paging load state as its own list row. Every holder it creates is a resource-status holder
 * wired to the same retry callback. Binding just passes the current LoadState to that holder.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import android.view.ViewGroup;

import androidx.paging.LoadState;
import androidx.paging.LoadStateAdapter;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function0;

import resourcestatus.ResourceStatusViewHolder;
import resourcestatus.ResourceStatusViewHolderKt;

final class RetryLoadStateAdapter extends LoadStateAdapter {
    /**
     * The function called when the user asks to retry; it is shared by all created holders.
     */
    private final Function0 retryListener;

    public RetryLoadStateAdapter(Function0 function0) {
        this.retryListener = function0;
    }

    public void bindLoadState(ResourceStatusViewHolder resourceStatusViewHolder, LoadState loadState) {
        resourceStatusViewHolder.bind(loadState);
    }

    @Override
    public ResourceStatusViewHolder onCreateViewHolder(ViewGroup viewGroup, LoadState loadState) {
        // The LoadState argument is not used here, so every state gets the same kind of holder.
        return ResourceStatusViewHolderKt.createResourceStatusViewHolder(ResourceStatusViewHolder.Companion, viewGroup, this.retryListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, LoadState loadState) {
        bindLoadState((ResourceStatusViewHolder) viewHolder, loadState);
    }
}
