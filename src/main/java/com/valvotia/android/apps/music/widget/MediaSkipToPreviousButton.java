/*
 * A previous-track button: a tap starts the playback service with the previous command and then
 * calls any listener set through setOnClickListener. Holding it rewinds through the current track
 * through the repeat callbacks, and the seek moves into the previous track once the target drops
 * below zero.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.MediaServiceBinder;

import jp.welmerex.ValvoTia.R;
import player.PlaybackStatus;
import app.media.MediaUtils;

public class MediaSkipToPreviousButton extends RepeatingImageButton
        implements View.OnClickListener, RepeatingImageButton.RepeatListener {

    private long lastSeekStep;
    private long seekOrigin;
    private Intent serviceIntent;
    private OnClickListener clickListener;

    private PlaybackStatus playerControl = MediaServiceBinder.getPlaybackControl();

    public MediaSkipToPreviousButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        setImageResource(MediaUtils.resolveThemeResource(context, R.attr.mediaButtonPrevBackground));
        setBackgroundDrawable(null);

        // The superclass gets this object as its listener, and the overridden setOnClickListener
        // stores a separate listener that runs after the service command.
        super.setOnClickListener(this);
        super.setRepeatListener(this, 200);

        serviceIntent = new Intent(context, MediaPlaybackService.class)
                .setAction("com.valvotia.android.apps.music.musicservicecommand.previous");
    }

    @Override
    public void onRepeat(View v, long duration, int repeatCount) {
        long delta;

        // Repeat 0 records the starting position; later repeats work out a rewind offset from the
        // total hold time. Example: a 2000 ms hold rewinds 20000 ms, and a 6000 ms hold rewinds
        // 50000 + 1000 * 40 = 90000 ms.
        if (repeatCount == 0) {
            // save start time
            seekOrigin = playerControl.getCurrentPosition();
            lastSeekStep = 0;
        } else {
            if (duration < 5000) {
                // seek at 10x speed for the first 5 seconds
                delta = duration * 10;
            } else {
                // seek at 40x after that
                delta = 50000 + (duration - 5000) * 40;
            }
            long newpos = seekOrigin - delta;
            // Below zero, the player skips to the previous track and both origin and target move
            // forward by that track's duration, which is read after the skip. Example: a target of
            // -4000 in a 180000 ms track becomes 176000.
            if (newpos < 0) {
                // move to previous track
                playerControl.skipToPrevious();
                long duration2 = playerControl.getDuration();
                seekOrigin += duration2;
                newpos += duration2;
            }
            // Seeks only when the offset has grown by more than 250 ms since the last seek; a
            // negative repeatCount forces the seek.
            if (delta - lastSeekStep > 250 || repeatCount < 0) {
                playerControl.seekTo(newpos);
                lastSeekStep = delta;
            }
        }
    }

    @Override
    public void onClick(View v) {
        sendCommand();

        if(clickListener != null)
            clickListener.onClick(v);
    }

    private void sendCommand() {
        getContext().startService(serviceIntent);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
}
