package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.i_2;

import xa.n_2;

/**
 * 曲リストのアイテム
 */
public final class TrackItem extends w9.j_2 {
    /** 楽曲の情報 */
    private final androidx.media3.common.c_2 track;

    public TrackItem(androidx.media3.common.c_2 track) {
        n_2.f(track, "track");
        this.track = track;
    }

    public final androidx.media3.common.c_2 getTrack() {
        return this.track;
    }

    @Override
    public int j() {
        return R.layout.list_item_media_track;
    }

    @Override
    public TrackViewHolder h(View itemView) {
        n_2.f(itemView, "itemView");
        return new TrackViewHolder(itemView);
    }

    /**
     * Binds the stored track; the position argument is not used.
     */
    public void bindTrackHolder(TrackViewHolder holder, int i) {
        n_2.f(holder, "holder");
        holder.bind(this.track);
    }

    @Override
    public void d(i_2 holder, int i) {
        bindTrackHolder((TrackViewHolder) holder, i);
    }
}
