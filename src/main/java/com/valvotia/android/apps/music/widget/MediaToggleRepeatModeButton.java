/*
 * An image button that sends the toggle-repeat command to the playback service when tapped. It
 * updates its icon from repeat-mode-changed broadcasts that carry an integer mode. The receiver is
 * registered at construction, unregistered on detach and registered again on a later attach. The
 * receiverRegistered flag prevents a second registration on the first attach. The off icon shows
 * until the first broadcast arrives.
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

public class MediaToggleRepeatModeButton extends AppCompatImageButton implements View.OnClickListener {

    private Intent serviceIntent;
    private OnClickListener clickListener;

    private int repeatOffIcon;
    private int repeatAllIcon;
    private int repeatOneIcon;
    /**
     * Tracks whether this view currently has the receiver registered; init and onAttachedToWindow
     * set it, and onDetachedFromWindow clears it.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED".equals(intent.getAction())){
                // A missing mode extra defaults to 0, which shows the off icon.
                int extra = intent.getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_REPEAT_MODE", 0);
                applyRepeatMode(extra);
            }
        }
    };

    public MediaToggleRepeatModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        repeatOffIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonRepeatOffBackground);
        repeatAllIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonRepeatAllBackground);
        repeatOneIcon = MediaUtils.resolveThemeResource(context, R.attr.mediaButtonRepeatOneBackground);

        // Starts with the off icon, whatever mode the service is actually in, until a broadcast
        // arrives.
        setImageResource(repeatOffIcon);
        setBackgroundDrawable(null);
        // Clicks from the superclass come here, and the overridden setOnClickListener stores a
        // separate listener that runs after the command is sent.
        super.setOnClickListener(this);

        // register receiver
        IntentFilter f = new IntentFilter();
        f.addAction("com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED");
        // Registered at construction and on reattach; onDetachedFromWindow unregisters it.
        context.registerReceiver(receiver, f);
        receiverRegistered = true;

        // create service intent
        serviceIntent = new Intent(context, MediaPlaybackService.class)
                .setAction("com.valvotia.android.apps.music.service.action.ACTION_TOGGLE_REPEAT_MODE");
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
            getContext().registerReceiver(receiver, new IntentFilter("com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The receiver is removed through MediaUtils.unregisterQuietly and the flag is cleared, so
        // the next attach registers it again.
        MediaUtils.unregisterQuietly(getContext(), receiver);
        receiverRegistered = false;
    }

    private void applyRepeatMode(int repeatMode) {
        updateIcon(repeatMode);
    }

    private void sendCommand() {
        getContext().startService(serviceIntent);
    }

    // 0: off, 1: repeat one, 2: repeat all
    private void updateIcon(int repeatMode) {
        // Any value other than 0, 1 or 2 leaves the current icon unchanged.
        switch(repeatMode){
            case 0:
                setImageResource(repeatOffIcon);
                break;
            case 1:
                setImageResource(repeatOneIcon);
                break;
            case 2:
                setImageResource(repeatAllIcon);
                break;
        }
    }
}
