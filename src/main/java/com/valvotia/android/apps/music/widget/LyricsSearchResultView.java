/*
 * Shows where lyrics came from through a clickable icon. When song data is given, it also shows a
 * message marker, the poster's round avatar and the poster's name. updateContent sets all of this
 * from a SongParcel and a LyricsSource. init ends by calling showNotFound, so a new view starts in
 * the not-found state. Clicks on the icon and the avatar go to one optional SearchResultListener,
 * and which icon callback fires depends on the current source.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.main.GlideHelper;
import app.main.AppRequestManager;

import lyrics.SongParcel;

import jp.welmerex.ValvoTia.R;

import gesture.CursorChecks;

import app.media.MediaUtils;

import app.lyrics.LyricsSource;

import logging.Logger;

/**
 * 歌詞ボタンと周辺ウィジェット。歌詞テキストが見つたかんなかったか、見つかった場合は情報を表示します。
 */
public class LyricsSearchResultView extends LinearLayout {

    private AppRequestManager imageManager;
    private SearchResultListener listener;

    /**
     * This and foundByClickListener are created once and swapped onto the icon by updateContent,
     * so the icon's click follows the latest source.
     */
    private View.OnClickListener notFoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CursorChecks.isNotNull(listener)) {
                listener.onNotFoundClick();
            }
        }
    };

    private View.OnClickListener foundByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CursorChecks.isNotNull(listener)) {
                listener.onFoundByClick();
            }
        }
    };

    /**
     * One shared instance. Clicks report the poster id from the last updateContent that had a
     * song, and the id is kept when a null song hides the avatar.
     */
    private class PostUserClickListener implements View.OnClickListener {

        String postUserId;

        @Override
        public void onClick(View v) {
            if (CursorChecks.isNotNull(listener)) {
                listener.onUserClick(postUserId);
            }
        }
    }

    private PostUserClickListener postUserClickListener = new PostUserClickListener();

    private View kashiMessageView;
    private ImageView foundByIcon;
    private ImageView postUserIcon;
    private TextView postUserName;

    /**
     * Drawable resource ids are read from theme attributes in init and set as the icon's image, so
     * those attributes must name drawables.
     */
    private int notFoundBackground;
    private int foundByAppBackground;
    private int foundByUserBackground;

    public LyricsSearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_lyrics_search_result_view, this);
        setOrientation(VERTICAL);

        imageManager = GlideHelper.withView(this);

        kashiMessageView = findViewById(R.id.lyrics_kashi_message);

        foundByIcon = findViewById(R.id.lyrics_found_by);

        postUserIcon = findViewById(R.id.lyrics_post_user_icon);
        postUserIcon.setOnClickListener(postUserClickListener);

        postUserName = findViewById(R.id.lyrics_post_user_name);

        // These are resolved before showNotFound below, which reads notFoundBackground.
        notFoundBackground = MediaUtils.resolveThemeResource(context, R.attr.lyricsButtonNotFoundBackground);
        foundByAppBackground = MediaUtils.resolveThemeResource(context, R.attr.lyricsButtonFoundByAppBackground);
        foundByUserBackground = MediaUtils.resolveThemeResource(context, R.attr.lyricsButtonFoundByUserBackground);

        // 初期は見つかっていないことにしておく
        showNotFound();
    }

    public void updateContent(SongParcel song, LyricsSource lyricsSource) {
        if (CursorChecks.isNotNull(song)) {
            // Only the exact string "1" shows the marker; null or any other value hides it.
            kashiMessageView.setVisibility("1".equals(song.getKashiMesse()) ? View.VISIBLE : View.GONE);

            postUserIcon.setVisibility(VISIBLE);
            // The id is updated for each non-null song, while the listener object itself stays
            // attached from init.
            postUserClickListener.postUserId = song.getPostUserId();
            Logger.d("post user icon: %s", MediaUtils.photoUrl(song));

            // Each call starts a load into the same ImageView, with a round crop and the default
            // avatar as placeholder.
            imageManager.loadFromString(MediaUtils.photoUrl(song))
                    .circleCrop()
                    .placeholder(R.drawable.ic_lyrics_post_user_default)
                    .into(postUserIcon);

            postUserName.setVisibility(VISIBLE);
            postUserName.setText(song.getPostUserName());

        } else {
            kashiMessageView.setVisibility(GONE);
            postUserIcon.setVisibility(GONE);
            postUserName.setVisibility(GONE);
        }

        // A null lyricsSource throws NullPointerException here, after the song part is already
        // applied. NOT_FOUND uses the not-found click, while APP and USER share the found-by click
        // and differ only in image.
        switch (lyricsSource) {
            case NOT_FOUND:
                foundByIcon.setImageResource(notFoundBackground);
                foundByIcon.setOnClickListener(notFoundClickListener);
                break;
            case APP:
                foundByIcon.setImageResource(foundByAppBackground);
                foundByIcon.setOnClickListener(foundByClickListener);
                break;
            case USER:
                foundByIcon.setImageResource(foundByUserBackground);
                foundByIcon.setOnClickListener(foundByClickListener);
                break;
        }
    }

    /**
     * Hides all song details and shows the not-found icon with its click.
     */
    public void showNotFound() {
        updateContent(null, LyricsSource.NOT_FOUND);
    }

    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public interface SearchResultListener {
        void onNotFoundClick();

        void onFoundByClick();

        void onUserClick(String postUserId);
    }

}
