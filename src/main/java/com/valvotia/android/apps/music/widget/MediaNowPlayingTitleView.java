/*
 * Text view that shows the current track title from the "track" extra of each metachanged
 * broadcast. Unlike the artist and album views, it applies no fallback. A broadcast without that
 * extra therefore sets null, which a TextView shows as empty text. The receiver is registered at
 * construction, removed on detach and registered again on re-attach, guarded by
 * receiverRegistered.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.media.MediaUtils;

public class MediaNowPlayingTitleView extends AppCompatTextView {

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                String title = intent.getStringExtra("track");
                updateTitle(MediaNowPlayingTitleView.this, title);
            }
        }
    };

    /**
     * Keeps onAttachedToWindow from adding a second registration while the constructor's
     * registration is still active.
     */
    private boolean receiverRegistered;

    public MediaNowPlayingTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerReceiver(context);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        context.registerReceiver(metaChangedReceiver, filter);
        receiverRegistered = true;
    }

    private void setTitleText(String title) {
        setText(title);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach; the first attach finds the constructor's registration.
        if (!receiverRegistered) {
            registerReceiver(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaUtils.unregisterQuietly(getContext(), metaChangedReceiver);
        receiverRegistered = false;
    }

    /**
     * Static entry point used by the receiver; other classes in this package can call it too.
     */
    static void updateTitle(MediaNowPlayingTitleView view, String title) {
        view.setTitleText(title);
    }
}
