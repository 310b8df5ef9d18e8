/*
 * Presents one media3 MediaItem as a playlist row. It gives the playlist layout, creates a
 * PlaylistViewHolder for the inflated view, and when bound casts the generic holder to
 * PlaylistViewHolder and hands over the stored playlist.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * プレイリストリストのアイテム
 */
public final class PlaylistItem extends ListItem {
    /** プレイリストの情報 */
    private final androidx.media3.common.MediaItem playlist;

    public PlaylistItem(androidx.media3.common.MediaItem playlist) {
        Intrinsics.checkNotNullParameter(playlist, "playlist");
        this.playlist = playlist;
    }

    public final androidx.media3.common.MediaItem getPlaylist() {
        return this.playlist;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_playlist;
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return new PlaylistViewHolder(itemView);
    }

    public void bindPlaylistHolder(PlaylistViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(this.playlist);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        // This cast assumes the holder was produced by this item's onCreateViewHolder; if it is a
        // holder of another type, a ClassCastException is thrown.
        bindPlaylistHolder((PlaylistViewHolder) holder, i);
    }
}
