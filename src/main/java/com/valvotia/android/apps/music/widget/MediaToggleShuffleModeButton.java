/*
 * An image button that sends the toggle-shuffle command to the playback service when tapped and
 * shows an on or off icon based on shuffle-mode-changed broadcasts. Modes 1 and 2 both show the on
 * icon. The receiver is registered at construction. onDetachedFromWindow unregisters it and clears
 * receiverRegistered, so only a later attach registers it again.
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

public class MediaToggleShuffleModeButton extends AppCompatImageButton implements View.OnClickListener {

    private Intent serviceIntent;
    private OnClickListener clickListener;

    private int shuffleOffIcon;
    private int shuffleOnIcon;
    /**
     * Tracks whether this view currently has the receiver registered; init and onAttachedToWindow
     * set it, and onDetachedFromWindow clears it.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED".equals(intent.getAction())){
                // A missing mode extra defaults to 0, which shows the off icon.
                int extra = intent.getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE", 0);
                applyShuffleMode(extra);
            }
        }
    };

    public MediaToggleShuffleModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        shuffleOffIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonShuffleOffBackground);
        shuffleOnIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonShuffleOnBackground);

        // Shows the off icon until the first broadcast arrives, whatever the service's actual
        // mode.
        setImageResource(shuffleOffIcon);
        setBackgroundDrawable(null);
        // Clicks from the superclass come here, and the overridden setOnClickListener stores a
        // separate listener that runs after the command is sent.
        super.setOnClickListener(this);

        // register receiver
        IntentFilter f = new IntentFilter();
        f.addAction("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED");
        // Registered at construction; onDetachedFromWindow unregisters it and onAttachedToWindow registers it again.
        context.registerReceiver(receiver, f);
        receiverRegistered = true;

        // create service intent
        serviceIntent = new Intent(context, MediaPlaybackService.class)
                .setAction("com.valvotia.android.apps.music.service.action.ACTION_TOGGLE_SHUFFLE_MODE");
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

        // Skipped on the first attach, because init has already registered the receiver.
        if(!receiverRegistered){
            IntentFilter f = new IntentFilter();
            f.addAction("com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED");
            getContext().registerReceiver(receiver, f);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MediaUtils.unregisterQuietly(getContext(), receiver);
        receiverRegistered = false;
    }

    private void applyShuffleMode(int shuffleMode) {
        updateIcon(shuffleMode);
    }

    private void sendCommand() {
        getContext().startService(serviceIntent);
    }

    // 0: off, 1 and 2: on
    private void updateIcon(int shuffleMode) {
        // Any other value leaves the current icon unchanged.
        switch(shuffleMode){
            case 0:
                setImageResource(shuffleOffIcon);
                break;
            case 1:
            case 2:
                setImageResource(shuffleOnIcon);
                break;
        }
    }
}
