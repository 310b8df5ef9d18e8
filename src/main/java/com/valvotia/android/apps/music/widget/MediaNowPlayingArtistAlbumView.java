/*
 * Text view that shows the artist and album of the current track as one line. It is updated from
 * each metachanged broadcast's "artist" and "album" extras. The receiver follows the lifecycle of
 * the other now-playing views: registered when constructed, removed on detach and registered again
 * on re-attach, with receiverRegistered as the guard.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.media.MediaUtils;

public class MediaNowPlayingArtistAlbumView extends AppCompatTextView {

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                String artist = intent.getStringExtra("artist");
                // Both extras are read from the same broadcast, so one update never mixes two
                // broadcasts' values.
                String album = intent.getStringExtra("album");
                updateArtistAlbum(MediaNowPlayingArtistAlbumView.this, artist, album);
            }
        }
    };

    private boolean receiverRegistered;

    public MediaNowPlayingArtistAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerReceiver(context);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvotia.android.apps.music.metachanged");
        context.registerReceiver(metaChangedReceiver, filter);
        receiverRegistered = true;
    }

    private void setArtistAlbumText(String artist, String album) {
        // Each part is formatted on its own and the two are joined with " - ", so formatted parts
        // "A" and "B" give "A - B".
        setText(new StringBuilder()
                .append(MediaUtils.artistOrUnknown(getContext(), artist))
                .append(" - ")
                .append(MediaUtils.albumOrUnknown(getContext(), album))
                .toString());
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
        // Removing the receiver here and clearing the flag lets onAttachedToWindow register it
        // again.
        MediaUtils.unregisterQuietly(getContext(), metaChangedReceiver);
        receiverRegistered = false;
    }

    static void updateArtistAlbum(MediaNowPlayingArtistAlbumView view, String artist, String album) {
        view.setArtistAlbumText(artist, album);
    }
}
