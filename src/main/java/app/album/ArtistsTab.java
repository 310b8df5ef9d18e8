/*
 * Header adapter for the artists tab, built with the artists tab title.
 */
package app.album;

import jp.welmerex.ValvoTia.R;

/**
 * アーティストタブ
 */
public final class ArtistsTab extends MediaHeaderAdapter {
    public ArtistsTab() {
        super(R.string.title_tab_artists, null);
    }
}
