/*
 * Wraps one media3 MediaItem as an album row in a list. It names the row layout, builds an
 * AlbumViewHolder for an inflated view, and on binding casts the generic holder back to
 * AlbumViewHolder and gives it the stored album.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * アルバムリストのアイテム
 */
public final class AlbumItem extends ListItem {
    /** アルバム情報 */
    private final androidx.media3.common.MediaItem album;

    public AlbumItem(androidx.media3.common.MediaItem album) {
        Intrinsics.checkNotNullParameter(album, "album");
        this.album = album;
    }

    public final androidx.media3.common.MediaItem getAlbum() {
        return this.album;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_album;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return new AlbumViewHolder(itemView);
    }

    public void bindAlbumHolder(AlbumViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(this.album);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        // The cast relies on this holder having come from this item's onCreateViewHolder; a holder
        // of any other type throws ClassCastException.
        bindAlbumHolder((AlbumViewHolder) holder, i);
    }
}
