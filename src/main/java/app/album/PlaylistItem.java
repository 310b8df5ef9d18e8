package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.i_2;

import xa.n_2;

/**
 * プレイリストリストのアイテム
 */
public final class PlaylistItem extends w9.j_2 {
    /** プレイリストの情報 */
    private final androidx.media3.common.c_2 playlist;

    public PlaylistItem(androidx.media3.common.c_2 playlist) {
        n_2.f(playlist, "playlist");
        this.playlist = playlist;
    }

    public final androidx.media3.common.c_2 getPlaylist() {
        return this.playlist;
    }

    @Override
    public int j() {
        return R.layout.list_item_media_playlist;
    }

    @Override
    public PlaylistViewHolder h(View itemView) {
        n_2.f(itemView, "itemView");
        return new PlaylistViewHolder(itemView);
    }

    /**
     * Binds the stored playlist; the position argument is not used.
     */
    public void bindPlaylistHolder(PlaylistViewHolder holder, int i) {
        n_2.f(holder, "holder");
        holder.bind(this.playlist);
    }

    @Override
    public void d(i_2 holder, int i) {
        bindPlaylistHolder((PlaylistViewHolder) holder, i);
    }
}
