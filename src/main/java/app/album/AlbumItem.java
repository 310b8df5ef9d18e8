package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.i_2;

import xa.n_2;

/**
 * アルバムリストのアイテム
 */
public final class AlbumItem extends w9.j_2 {
    /** アルバム情報 */
    private final androidx.media3.common.c_2 album;

    public AlbumItem(androidx.media3.common.c_2 album) {
        n_2.f(album, "album");
        this.album = album;
    }

    public final androidx.media3.common.c_2 getAlbum() {
        return this.album;
    }

    @Override
    public int j() {
        return R.layout.list_item_media_album;
    }

    @Override
    public AlbumViewHolder h(View itemView) {
        n_2.f(itemView, "itemView");
        return new AlbumViewHolder(itemView);
    }

    /**
     * Binds the stored album; the position argument is not used.
     */
    public void bindAlbumHolder(AlbumViewHolder holder, int i) {
        n_2.f(holder, "holder");
        holder.bind(this.album);
    }

    @Override
    public void d(i_2 holder, int i) {
        bindAlbumHolder((AlbumViewHolder) holder, i);
    }
}
