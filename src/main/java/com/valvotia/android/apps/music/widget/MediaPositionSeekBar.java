/*
 * Shows the current track's playback position as a 0 to 1000 seek bar with elapsed and total time
 * labels, and lets the user drag to seek. A Handler loop, started by startUpdates and stopped by
 * stopUpdates or by detaching, calls updateProgress and then reschedules itself. updateProgress
 * reads position and duration from the playback control taken at construction. A receiver
 * registered while attached also refreshes the display on metadata-change broadcasts. During a
 * drag the seeking flag holds off these refreshes, so the label shows the dragged time and the
 * seek is sent only on release; while paused, each refresh toggles the elapsed label, making it
 * blink.
 */
package com.valvotia.android.apps.music.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.android.apps.music.media.MediaServiceBinder;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.welmerex.ValvoTia.R;
import player.PlaybackStatus;
import app.media.MediaUtils;

public class MediaPositionSeekBar extends LinearLayout {

    private TextView elapsedView;
    private TextView durationView;
    /**
     * Shared buffer for formatTime; it is cleared before each use, so each result must be taken as
     * a String before the next call.
     */
    private StringBuilder formatBuilder;
    private java.util.Formatter formatter;
    private SeekBar progressBar;

    private PlaybackStatus player;

    /**
     * Refreshes the display as soon as a metadata-change broadcast arrives, so a new track's
     * duration shows without waiting for the handler loop; this runs even while updates are
     * stopped.
     */
    private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvotia.android.apps.music.metachanged".equals(intent.getAction())) {
                updateProgress();
            }
        }
    };

    /**
     * Starts true, so the handler loop does nothing until startUpdates is called; scheduleUpdate
     * checks it before queueing anything.
     */
    private boolean updatesStopped = true;
    private Handler updateHandler;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; both updateProgress and the
     * handler's choice of delay read it.
     */
    private boolean seeking;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores the setProgress calls made by updateProgress, so only drags change the
            // label. Example: duration 200000 ms and progress 250 give 50000 ms, shown as 00:50.
            if(!fromUser) return;

            long duration = player.getDuration();
            long newPosition = (duration * progress) / 1000L;
            elapsedView.setText(formatTime((int) newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long duration = player.getDuration();
            long newPosition = (duration * progressBar.getProgress()) / 1000L;
            // The seek is issued once, on release, rather than on every progress change during the
            // drag.
            player.seekTo(newPosition);

            seeking = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }
    };

    public MediaPositionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        player = MediaServiceBinder.getPlaybackControl();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_media_position_seek_bar, this);
        MediaPositionSeekBar.this.setOrientation(HORIZONTAL);
        MediaPositionSeekBar.this.setGravity(Gravity.CENTER_VERTICAL);

        updateHandler = new SeekHandler(this);

        progressBar = (SeekBar)findViewById(R.id.media_progress);
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        progressBar.setMax(1000);

        elapsedView = (TextView)findViewById(R.id.media_elapsed);
        elapsedView.setText("--:--");
        durationView = (TextView)findViewById(R.id.media_duration);
        durationView.setText("--:--");
        formatBuilder = new StringBuilder();
        formatter = new java.util.Formatter(formatBuilder, Locale.getDefault());

        // Skipped in the layout editor preview, so the first read of the player happens only at
        // run time.
        if(!isInEditMode())
            updateProgress();
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds and drops the fraction. Example:
     * 3725000 ms is 3725 s, giving 1:02:05, while 65000 ms gives 01:05 because hours is 0.
     */
    private String formatTime(long msec) {
        int position = (int) (msec / 1000);
        int seconds = position % 60;
        int minutes = (position / 60) % 60;
        int hours = position / 3600;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void scheduleUpdate(long delay) {
        if(!updatesStopped) {
            Message msg = updateHandler.obtainMessage(MSG_UPDATE_PLAYBACK_POSITION);
            // Removing queued updates first keeps at most one update pending; the message obtained
            // above is not queued yet, so the removal does not affect it.
            updateHandler.removeMessages(MSG_UPDATE_PLAYBACK_POSITION);
            updateHandler.sendMessageDelayed(msg, delay);
        }
    }

    public void startUpdates() {
        updatesStopped = false;
        // Avoids restarting the cycle when an update is already queued.
        if(!hasPendingUpdate()) {
            scheduleUpdate(0);
        }
    }
    public void stopUpdates() {
        updatesStopped = true;
        cancelUpdates();
    }

    private long updateProgress() {
        // While dragging, the views are left alone so the dragged time stays on screen; the 0
        // returned here is only used for the next delay, which is 500 ms while seeking anyway.
        if (seeking) return 0;
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        // With a zero or unknown duration the bar keeps its old value and the division by zero is
        // avoided, but both labels are still refreshed. Example: position 30000 of 120000 ms sets
        // progress 250.
        if (duration > 0) {
            long pos = (1000L * position) / duration;
            progressBar.setProgress((int) pos);
        }

        durationView.setText(formatTime(duration));
        elapsedView.setText(formatTime(position));

        // blink the elapsed time while paused
        if(player.isPlaying()){
            elapsedView.setVisibility(View.VISIBLE);
        }else {
            if(elapsedView.getVisibility() == View.INVISIBLE){
                elapsedView.setVisibility(View.VISIBLE);
            }else {
                elapsedView.setVisibility(View.INVISIBLE);
            }
        }
        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter f = new IntentFilter();
        f.addAction("com.valvotia.android.apps.music.metachanged");
        // Registered on each attach; onDetachedFromWindow unregisters it.
        getContext().registerReceiver(metaReceiver, f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the handler loop and drops the receiver registered in onAttachedToWindow.
        stopUpdates();
        MediaUtils.unregisterQuietly(getContext(), metaReceiver);
    }

    private static final int MSG_UPDATE_PLAYBACK_POSITION = 1;
    /**
     * Holds the bar through a weak reference so queued messages do not keep a detached view
     * reachable; once the bar is collected, messages are dropped and the loop ends.
     */
    private static class SeekHandler extends Handler {
        private final WeakReference<MediaPositionSeekBar> barRef;

        SeekHandler(MediaPositionSeekBar bar) {
            barRef = new WeakReference<MediaPositionSeekBar>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPositionSeekBar bar = barRef.get();
            if(bar == null) return;

            switch (msg.what) {
                case MSG_UPDATE_PLAYBACK_POSITION:
                    long pos = bar.updateProgress();
                    // While playing, the next update lands on the next whole second of position:
                    // at 12300 ms the delay is 700 ms. While paused or seeking it runs every 500
                    // ms, which also sets the pace of the blink.
                    bar.scheduleUpdate((!bar.seeking && bar.player.isPlaying()) ?
                            (1000 - (pos % 1000)) : 500);
                    break;
            }

        }
    }

    private void cancelUpdates() {
        updateHandler.removeMessages(MSG_UPDATE_PLAYBACK_POSITION);
    }
    private boolean hasPendingUpdate() {
        return updateHandler.hasMessages(MSG_UPDATE_PLAYBACK_POSITION);
    }
}
