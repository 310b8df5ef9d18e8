/*
 * Header adapter for the albums tab, built with the albums tab title.
 */
package app.album;

import jp.welmerex.ValvoTia.R;

/**
 * アルバムタブ
 */
public final class AlbumsTab extends MediaHeaderAdapter {
    public AlbumsTab() {
        super(R.string.title_tab_albums, null);
    }
}
