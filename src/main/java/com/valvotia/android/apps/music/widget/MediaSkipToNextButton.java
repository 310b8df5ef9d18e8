/*
 * A next-track button: a tap starts the playback service with the next command and then calls any
 * listener set through setOnClickListener. Holding it fast-forwards through the current track
 * through the repeat callbacks, and the seek rolls into the next track once it passes the end.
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

public class MediaSkipToNextButton extends RepeatingImageButton
        implements View.OnClickListener, RepeatingImageButton.RepeatListener {

    private long lastSeekStep;
    private long seekOrigin;
    private Intent serviceIntent;
    private OnClickListener clickListener;

    private PlaybackStatus playerControl = MediaServiceBinder.getPlaybackControl();

    public MediaSkipToNextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setImageResource(MediaUtils.resolveThemeResource(context, R.attr.mediaButtonNextBackground));
        setBackgroundDrawable(null);

        // The superclass gets this object as its listener, and the public setOnClickListener is
        // overridden to store a separate listener, so the service command always runs first.
        super.setOnClickListener(this);
        super.setRepeatListener(this, 200);

        serviceIntent = new Intent(context, MediaPlaybackService.class)
                .setAction("com.valvotia.android.apps.music.musicservicecommand.next");
    }

    @Override
    public void onRepeat(View view, long duration, int repeatCount) {
        long delta;

        // Repeat 0 records the starting position; later repeats work out a seek offset from the
        // total hold time. Example: a 3000 ms hold seeks 30000 ms ahead, and a 7000 ms hold seeks
        // 50000 + 2000 * 40 = 130000 ms ahead.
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
            long newTime = seekOrigin + delta;
            long duration2 = playerControl.getDuration();
            // Past the end, the player skips to the next track and both origin and target move
            // back by the old track's length, so the seek carries on into the new track.
            if (newTime >= duration2) {
                // move to next track
                playerControl.skipToNext();
                seekOrigin -= duration2;
                newTime -= duration2;
            }
            // Seeks only when the offset has grown by more than 250 ms since the last seek, which
            // limits seek calls; a negative repeatCount forces the seek.
            if (delta - lastSeekStep > 250 || repeatCount < 0) {
                playerControl.seekTo(newTime);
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
