/*
 * Header adapter for the playlists tab, built with the playlists tab title.
 */
package app.album;

import jp.welmerex.ValvoTia.R;

/**
 * プレイリストタブ
 */
public final class PlaylistsTab extends MediaHeaderAdapter {
    public PlaylistsTab() {
        super(R.string.title_tab_playlists, null);
    }
}
