/*
 * Text view that shows the artist of the current track. It is set through
 * MediaUtils.artistOrUnknown from the "artist" extra of each metachanged broadcast. The receiver
 * is registered in the constructor and on each re-attach, and removed on detach.
 * receiverRegistered records the state, so the first attach does not register twice.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.media.MediaUtils;

public class MediaNowPlayingArtistView extends AppCompatTextView {

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits this action, and this check keeps the receiver from acting on
            // any other intent delivered to it.
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                String artist = intent.getStringExtra("artist");
                updateArtist(MediaNowPlayingArtistView.this, artist);
            }
        }
    };

    private boolean receiverRegistered;

    public MediaNowPlayingArtistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerReceiver(context);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        context.registerReceiver(metaChangedReceiver, filter);
        receiverRegistered = true;
    }

    private void setArtistText(String artist) {
        setText(MediaUtils.artistOrUnknown(getContext(), artist));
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
        // Uses the view's stored context, which is the one passed to the constructor and used for
        // the first registration.
        MediaUtils.unregisterQuietly(getContext(), metaChangedReceiver);
        receiverRegistered = false;
    }

    /**
     * Package-private and static, so other classes in this package can push an artist into a given
     * view.
     */
    static void updateArtist(MediaNowPlayingArtistView view, String artist) {
        view.setArtistText(artist);
    }
}
