package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The tab bar of the library screens. Each child view is one tab, in index order (layout
 * tab_menu: artists, albums, tracks, playlists, misc info, playback); the current tab is shown
 * selected.
 */
public class TabMenu extends LinearLayout {

    public interface TabSelectionListener {
        /** forced: the tab picked is the one already current. */
        void onTabSelectionChanged(int tab, boolean forced);
    }

    private int currentTab = -1;
    private TabSelectionListener listener;

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int tab = i;
            getChildAt(i).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTabSelectionChanged(tab, tab == currentTab);
                }
            });
        }
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == tab);
        }
    }

    public void setTabSelectionListener(TabSelectionListener listener) {
        this.listener = listener;
    }

    /** Null when there is no such tab. */
    public View getTabView(int index) {
        return getChildAt(index);
    }
}
