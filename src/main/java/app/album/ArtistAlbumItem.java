package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.i_2;

import xa.n_2;

/**
 * アーティストに所属するアルバムリストのアイテム
 */
public final class ArtistAlbumItem extends w9.j_2 {
    /**
     * Album belonging to an artist, shown with its own layout and holder type.
     */
    private final androidx.media3.common.c_2 album;

    public ArtistAlbumItem(androidx.media3.common.c_2 album) {
        n_2.f(album, "album");
        this.album = album;
    }

    public final androidx.media3.common.c_2 getAlbum() {
        return this.album;
    }

    @Override
    public int j() {
        return R.layout.list_item_media_artist_album;
    }

    @Override
    public AlbumViewHolder2 h(View itemView) {
        n_2.f(itemView, "itemView");
        return new AlbumViewHolder2(itemView);
    }

    public void bindArtistAlbumHolder(AlbumViewHolder2 holder, int i) {
        n_2.f(holder, "holder");
        holder.bind(this.album);
    }

    @Override
    public void d(i_2 holder, int i) {
        bindArtistAlbumHolder((AlbumViewHolder2) holder, i);
    }
}
