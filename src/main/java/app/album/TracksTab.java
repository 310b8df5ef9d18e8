/*
 * Header adapter for the tracks tab, built with the tracks tab title.
 */
package app.album;

import jp.welmerex.ValvoTia.R;

/**
 * 曲タブ
 */
public final class TracksTab extends MediaHeaderAdapter {
    public TracksTab() {
        super(R.string.title_tab_tracks, null);
    }
}
