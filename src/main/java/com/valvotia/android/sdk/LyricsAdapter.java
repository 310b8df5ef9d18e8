/*
 * BaseAdapter in which each row is one line of the current lyrics. A row is a vertical
 * LinearLayout holding one LyricsTextView per script present in the lyrics, in display order.
 * setLyrics rebuilds the visible script list and notifies observers, and getView then resizes each
 * row's children to that list. The shared viewPool styles every text view and row, and the song is
 * pushed into each text view on every bind.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

import app.lyrics.TimedLine;

final class LyricsAdapter extends BaseAdapter
{
    /**
     * Shared styles applied to every text view and row; copyPool returns an independent copy.
     */
    private final ScriptStyleSet viewPool;
    private final int scriptCount;
    /**
     * Fixed display order of all script types, filtered into visibleScripts whenever the lyrics
     * change.
     */
    private final List allScripts;
    /**
     * Holds only ORIGINAL until lyrics are first set.
     */
    private final List visibleScripts;
    private LyricsContent lyrics;
    /**
     * Reset to false whenever new lyrics are set; text views receive the lyrics object only while
     * it is true.
     */
    private boolean lyricsBound;
    private LyricsSdk song;
    private boolean mapsEnabled;
    
    void recycle(final View view) {
        // Only rows built by createItemLayout carry this tag, so other views are left alone.
        if (view instanceof ViewGroup && Objects.equals(view.getTag(), "lyrics_view_item")) {
            final ViewGroup viewGroup = (ViewGroup)view;
            for (int childCount = viewGroup.getChildCount(), i = 0; i < childCount; ++i) {
                final View child = viewGroup.getChildAt(i);
                if (child instanceof LyricsTextView) {
                    final LyricsTextView lyricsTextView = (LyricsTextView)child;
                    lyricsTextView.setValvotia(this.song);
                    this.viewPool.applyTo(lyricsTextView);
                }
            }
            this.viewPool.applyToGroup(viewGroup);
        }
    }
    
    void setSong(final LyricsSdk song_) {
        this.song = song_;
    }
    
    ScriptStyleSet copyPool() {
        final ScriptStyleSet set = new ScriptStyleSet(LinearLayout.LayoutParams.class);
        set.copyFrom(this.viewPool);
        return set;
    }
    
    LyricsContent getLyrics() {
        return this.lyrics;
    }
    
    void setLyrics(final LyricsContent lyrics) {
        // Compares by identity, so setting the same object again neither rebuilds nor notifies.
        if (this.lyrics != lyrics) {
            this.lyrics = lyrics;
            this.lyricsBound = false;
            this.rebuildVisibleScripts();
            this.notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        // Uses the original track's line count, and 0 when no lyrics are set.
        return (this.lyrics == null) ? 0 : this.lyrics.getLineCount();
    }
    
    ScriptStyleSet getViewPool() {
        return this.viewPool;
    }
    
    @Override
    public Object getItem(final int position) {
        // With maps enabled the item holds, for each present track, that track's segment for the
        // line. The index is valid in all of them because create keeps only tracks matching the
        // original's line count. Otherwise the position itself is returned.
        if (this.mapsEnabled && this.lyrics != null && position >= 0 && position < this.lyrics.getLineCount()) {
            final EnumMap<LyricsContent.LyricsType, TimedLine> enumMap = new EnumMap<LyricsContent.LyricsType, TimedLine>(LyricsContent.LyricsType.class);
            for (final LyricsContent.LyricsType lyricsType : LyricsContent.LyricsType.values()) {
                final LyricsContent.LyricsTrack track = this.lyrics.getTrack(lyricsType);
                if (track != null) {
                    enumMap.put(lyricsType, track.lines[position]);
                }
            }
            return enumMap;
        }
        return position;
    }
    
    LyricsSdk getSong() {
        return this.song;
    }
    
    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();
        ViewGroup itemLayout;
        if (view instanceof ViewGroup) {
            itemLayout = (ViewGroup)view;
        }
        else {
            // A reused view is accepted whenever it is a ViewGroup, otherwise a new tagged layout
            // is made.
            itemLayout = createItemLayout(context);
        }
        // One child view per visible script.
        final int size = this.visibleScripts.size();
        int i = itemLayout.getChildCount();
        // The loops trim or grow the children until there is one per visible script.
        if (i > size) {
            while (i > size) {
                --i;
                itemLayout.removeViewAt(i);
            }
        }
        else if (i < size) {
            while (i < size) {
                // An index of -1 appends, which covers the first child; later ones go before the
                // last child. Order does not matter because every child is reconfigured below.
                itemLayout.addView(newItemView(context), i - 1, newLayoutParams());
                ++i;
            }
        }
        for (int childCount = itemLayout.getChildCount(), j = 0; j < childCount; ++j) {
            // The cast relies on every child being a LyricsTextView, which holds for rows built
            // here.
            final LyricsTextView lyricsTextView = (LyricsTextView)itemLayout.getChildAt(j);
            lyricsTextView.setValvotia(this.song);
            lyricsTextView.setScript((LyricsContent.LyricsType)this.visibleScripts.get(j));
            this.viewPool.applyTo(lyricsTextView);
            if (this.lyricsBound) {
                lyricsTextView.setLyrics(this.lyrics);
            }
            lyricsTextView.setIndex(position);
        }
        this.viewPool.applyToGroup(itemLayout);
        return itemLayout;
    }
    
    @Override
    public long getItemId(final int position) {
        // -1 when there are no lyrics, otherwise the position itself.
        return (this.lyrics == null) ? -1L : position;
    }
    
    private static ViewGroup.LayoutParams newLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    private static ViewGroup createItemLayout(final Context context) {
        final LinearLayout linearLayout = new LinearLayout(context);
        // Stacks the scripts for a line.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setTag("lyrics_view_item");
        return linearLayout;
    }
    
    private static LyricsTextView newItemView(final Context context) {
        return new LyricsTextView(context);
    }
    
    LyricsAdapter() {
        super();
        this.lyricsBound = false;
        this.mapsEnabled = false;
        this.viewPool = new ScriptStyleSet(LinearLayout.LayoutParams.class);
        this.scriptCount = LyricsContent.LyricsType.values().length;
        this.allScripts = new ArrayList(this.scriptCount);
        this.allScripts.addAll(LyricsContent.getDisplayOrder());
        (this.visibleScripts = new ArrayList(this.scriptCount)).add(LyricsContent.LyricsType.ORIGINAL);
    }
    
    private void rebuildVisibleScripts() {
        this.visibleScripts.clear();
        // Keeps display order, so the rows show romanization, original and translation, skipping
        // tracks that are absent. Null lyrics leave the list empty, and getView then strips every
        // child.
        for (int i = 0, size = this.allScripts.size(); i < size; ++i) {
            final LyricsContent.LyricsType lyricsType = (LyricsContent.LyricsType)this.allScripts.get(i);
            if (this.lyrics != null && this.lyrics.hasTrack(lyricsType)) {
                this.visibleScripts.add(lyricsType);
            }
        }
    }
}
