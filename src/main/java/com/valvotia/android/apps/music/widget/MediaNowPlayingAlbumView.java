/*
 * Text view that shows the album of the current track. It is updated from each metachanged
 * broadcast's "album" extra via MediaUtils.albumOrUnknown. Its receiver is registered in the
 * constructor, removed on detach and registered again on the next attach, with receiverRegistered
 * tracking the state. Until a broadcast arrives, the view keeps whatever text it was inflated
 * with.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.media.MediaUtils;

public class MediaNowPlayingAlbumView extends AppCompatTextView {

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                String album = intent.getStringExtra("album");
                updateAlbum(MediaNowPlayingAlbumView.this, album);
            }
        }
    };

    /**
     * True from registerReceiver until detach; it stops the first attach from registering a second
     * time.
     */
    private boolean receiverRegistered;

    public MediaNowPlayingAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering here means updates arrive as soon as the view is built, before it is
        // attached.
        registerReceiver(context);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        context.registerReceiver(metaChangedReceiver, filter);
        receiverRegistered = true;
    }

    private void setAlbumText(String album) {
        setText(MediaUtils.albumOrUnknown(getContext(), album));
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
        // getContext() is the constructor's context, so the receiver is removed from the same
        // context it was registered with.
        MediaUtils.unregisterQuietly(getContext(), metaChangedReceiver);
        receiverRegistered = false;
    }

    static void updateAlbum(MediaNowPlayingAlbumView view, String album) {
        view.setAlbumText(album);
    }
}
