/*
 * An image button that sends the toggle-pause command to the playback service when tapped and
 * switches between play and pause icons based on play-state broadcasts. The receiver is registered
 * at construction, unregistered on detach and registered again on a later attach. The
 * receiverRegistered flag keeps the first attach from registering it a second time. The play icon
 * shows until a broadcast arrives.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.valvotia.android.apps.music.media.MediaPlaybackService;

import jp.welmerex.ValvoTia.R;
import app.media.MediaUtils;

public class MediaTogglePlayPauseButton extends AppCompatImageButton implements View.OnClickListener {

    private Intent serviceIntent;
    private OnClickListener clickListener;

    private int playIcon;
    private int pauseIcon;
    /**
     * True while this view has the receiver registered; onAttachedToWindow reads it and
     * onDetachedFromWindow clears it.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.valvotia.android.apps.music.playstatechanged".equals(intent.getAction())){
                // A broadcast without the playing extra counts as not playing, which shows the
                // play icon.
                boolean playing = intent.getBooleanExtra("playing", false);
                applyPlaying(playing);
            }
        }
    };

    public MediaTogglePlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        playIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonPlayBackground);
        pauseIcon   = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonPauseBackground);
        setImageResource(playIcon);
        setBackgroundDrawable(null);
        // The superclass sends clicks here, and the public setOnClickListener is overridden to
        // keep a separate listener that is called after the service command.
        super.setOnClickListener(this);

        // register receiver
        IntentFilter f = new IntentFilter();
        f.addAction("com.valvotia.android.apps.music.playstatechanged");
        // Registered at construction and on reattach; onDetachedFromWindow unregisters it.
        context.registerReceiver(receiver, f);
        receiverRegistered = true;

        // create service intent
        serviceIntent = new Intent(context, MediaPlaybackService.class).setAction("com.valvotia.android.apps.music.musicservicecommand.togglepause");
    }

    @Override
    public void onClick(View v) {
        sendCommand();

        if(clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!receiverRegistered) {
            getContext().registerReceiver(receiver, new IntentFilter("com.valvotia.android.apps.music.playstatechanged"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MediaUtils.unregisterQuietly(getContext(), receiver);
        receiverRegistered = false;
    }

    private void applyPlaying(boolean playing) {
        updateIcon(playing);
    }

    private void sendCommand() {
        getContext().startService(serviceIntent);
    }

    private void updateIcon(boolean playing) {
        // Shows the pause icon while playing and the play icon otherwise.
        setImageResource(playing ? pauseIcon : playIcon);
    }
}
