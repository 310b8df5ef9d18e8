/*
 * Shows one media3 MediaItem as a track row. It provides the track layout, makes a TrackViewHolder
 * for the inflated view, and binds by casting the generic holder to TrackViewHolder and passing it
 * the stored track.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * 曲リストのアイテム
 */
public final class TrackItem extends ListItem {
    /** 楽曲の情報 */
    private final androidx.media3.common.MediaItem track;

    public TrackItem(androidx.media3.common.MediaItem track) {
        Intrinsics.checkNotNullParameter(track, "track");
        this.track = track;
    }

    public final androidx.media3.common.MediaItem getTrack() {
        return this.track;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_track;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return new TrackViewHolder(itemView);
    }

    public void bindTrackHolder(TrackViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(this.track);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        // The cast is valid only when the holder came from this item's onCreateViewHolder; a
        // holder of another type throws ClassCastException.
        bindTrackHolder((TrackViewHolder) holder, i);
    }
}
