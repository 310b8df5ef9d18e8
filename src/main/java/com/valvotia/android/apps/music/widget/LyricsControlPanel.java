/*
 * Inflates a two-button panel and forwards search and remove clicks to one optional
 * ControlPanelListener.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.welmerex.ValvoTia.R;

import gesture.CursorChecks;

/**
 * 歌詞の検索・削除ボタンを持つパネル。
 */
public class LyricsControlPanel extends LinearLayout {

    /**
     * Only the XML-inflation constructor exists, so the panel is created from layouts.
     */
    public LyricsControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Stays unset until setListener is called; each click calls it only when
     * CursorChecks.isNotNull accepts it.
     */
    private ControlPanelListener listener;

    private void init(Context context) {
        // Inflating with this as root attaches the layout's views as children of the panel.
        LayoutInflater.from(context).inflate(R.layout.widget_lyrics_control_panel, this);
        setOrientation(VERTICAL);

        findViewById(R.id.lyrics_search_result_panel_search).setOnClickListener(v -> this.onSearchClick(v));
        findViewById(R.id.lyrics_search_result_panel_remove).setOnClickListener(v -> this.onRemoveClick(v));
    }

    private void onSearchClick(View v) {
        if (CursorChecks.isNotNull(listener)) listener.onSearch();
    }

    private void onRemoveClick(View v) {
        if (CursorChecks.isNotNull(listener)) listener.onRemove();
    }

    /**
     * Replaces any earlier listener.
     */
    public void setListener(ControlPanelListener listener) {
        this.listener = listener;
    }

    public interface ControlPanelListener {
        void onSearch();

        void onRemove();
    }
}
