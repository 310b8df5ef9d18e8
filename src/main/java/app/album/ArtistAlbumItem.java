/*
 * Wraps one media3 MediaItem as a row in an artist's album list. It supplies the artist-album
 * layout, creates an ArtistAlbumViewHolder for the inflated view, and binds by casting the generic
 * holder to that type and passing it the stored album.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * アーティストに所属するアルバムリストのアイテム
 */
public final class ArtistAlbumItem extends ListItem {
    private final androidx.media3.common.MediaItem album;

    public ArtistAlbumItem(androidx.media3.common.MediaItem album) {
        Intrinsics.checkNotNullParameter(album, "album");
        this.album = album;
    }

    public final androidx.media3.common.MediaItem getAlbum() {
        return this.album;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_artist_album;
    }

    @Override
    public ArtistAlbumViewHolder onCreateViewHolder(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return new ArtistAlbumViewHolder(itemView);
    }

    public void bindArtistAlbumHolder(ArtistAlbumViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(this.album);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        // The cast holds only while the holder was made by this item's onCreateViewHolder; any
        // other holder type throws ClassCastException.
        bindArtistAlbumHolder((ArtistAlbumViewHolder) holder, i);
    }
}
