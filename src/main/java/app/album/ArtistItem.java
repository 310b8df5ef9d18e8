package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import ka.g_2;
import ka.h_2;
import ka.k_2;

import kotlinx.coroutines.flow.k0_2;
import kotlinx.coroutines.flow.w_2;

import app.adapter.i_2;

import wa.a_2;

import xa.n_2;

/**
 * アーティストリストのアイテム
 */
public final class ArtistItem extends w9.j_2 implements w9.c_2 {
    /** アーティスト情報 */
    private final androidx.media3.common.c_2 artist;
    /**
     * Set only through c; it must be set before the expanded flow is first read or the toggle is
     * clicked.
     */
    private w9.b_2 expandableGroup;

    // 展開状態を保持するフロー（初回参照時に生成）
    private final g_2 expandedFlow = h_2.a(k_2.NONE, new a_2() {
        @Override
        public final w_2 f() {
            // Runs once, on first read, so the flow starts from the group's state at that moment.
            w9.b_2 group = expandableGroup;
            if (group == null) {
                n_2.p("expandableGroup");
                group = null;
            }
            return k0_2.a(group.s());
        }
    });

    public ArtistItem(androidx.media3.common.c_2 artist) {
        n_2.f(artist, "artist");
        this.artist = artist;
    }

    public final androidx.media3.common.c_2 getArtist() {
        return this.artist;
    }

    @Override
    public int j() {
        return R.layout.list_item_media_artist;
    }

    @Override
    public MediaTrackViewHolder h(View itemView) {
        n_2.f(itemView, "itemView");
        return new MediaTrackViewHolder(itemView);
    }

    private final w_2 getExpandedFlow() {
        return (w_2) this.expandedFlow.getValue();
    }

    /**
     * The listener captures this item; rebinding a recycled holder replaces the previous item's
     * listener.
     */
    public void bindArtistHolder(final MediaTrackViewHolder holder, int i) {
        n_2.f(holder, "holder");
        holder.bind(this.artist, getExpandedFlow());
        holder.toggleView.setOnClickListener(v -> onClickToggle(this, v));
    }

    private static void onClickToggle(ArtistItem this_, View view) {
        n_2.f(this_, "this$0");
        this_.toggleExpanded();
    }

    @Override
    public void d(i_2 holder, int i) {
        bindArtistHolder((MediaTrackViewHolder) holder, i);
    }

    /**
     * Keeps the owning group, used both for toggling and as the expanded flow's source.
     */
    @Override
    public void c(w9.b_2 onToggleListener) {
        n_2.f(onToggleListener, "onToggleListener");
        this.expandableGroup = onToggleListener;
    }

    private void toggleExpanded() {
        w9.b_2 group = this.expandableGroup;
        if (group == null) {
            n_2.p("expandableGroup");
            group = null;
        }
        // Toggle first, then publish the group's new state so the bound view sees the post-toggle
        // value.
        group.t();
        getExpandedFlow().n(group.s());
    }
}
