/*
 * Shows the player's position on a 0–1000 seek bar, with elapsed and total time labels, refreshed
 * by a handler message that reschedules itself while the view is resumed. resume() queues the
 * first BAR_UPDATE. Each handled message calls updateProgress and queues the next one, and pause()
 * or detaching removes any pending message. A broadcast receiver refreshes the labels when the
 * metachanged action arrives. The seek listener uses the seeking flag to hold back refreshes
 * during a drag and seeks the player only when the touch ends.
 */
package jp.welmerex.ValvoTia.widget;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaPositionSeekBar extends LinearLayout {
	/**
	 * Holds the bar through a weak reference so queued messages don't keep a detached view alive.
	 * Once the bar is collected, a message is dropped and the update loop ends.
	 */
	private static class PositionHandler extends Handler {
		private final WeakReference<MediaPositionSeekBar> barRef;
		
		PositionHandler(MediaPositionSeekBar bar) {
			barRef = new WeakReference<>(bar);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MediaPositionSeekBar bar = barRef.get();
			if (bar == null) {
				return;
			}
			
			if (msg.what == BAR_UPDATE) {
				// updateProgress returns 0 while seeking, but that branch below ignores pos.
				long pos = bar.updateProgress();
				// Get next update schedule.
				long next;
				// While seeking or not playing, ticks come every 500 ms, and each tick flips the
				// blinking label. While playing, the next tick lands on the next whole second of
				// position: pos 12340 gives 1000 - 340 = 660.
				if (bar.seeking) {
					next = 500L;
				} else {
					if (!bar.player.isPlaying()) {
						next = 500L;
					} else {
						next = 1000L - pos % 1000L;
					}
				}
				// scheduleUpdate does nothing once paused is set, which is how pause() ends this
				// loop.
				bar.scheduleUpdate(next);
			}
		}
	}
	
	private static final int BAR_UPDATE = 1;
	
	private PlaybackController player;
	private BroadcastReceiver  metaReceiver;
	/**
	 * init registers metaReceiver during construction, so on the first attach this flag skips a
	 * second registration. Detaching clears it so a reattach registers again.
	 */
	private boolean            receiverRegistered;
	/**
	 * Starts true, so no ticks run until resume(). scheduleUpdate checks this flag before queuing.
	 */
	private boolean            paused;
	
	private Handler          handler;
	private StringBuilder    formatBuilder;
	private Formatter        formatter;
	private SeekBar          progressBar;
	/**
	 * True while the thumb is dragged. updateProgress then returns early so ticks don't move the
	 * thumb under the finger.
	 */
	private boolean          seeking;
	private TextView         elapsedText;
	private TextView         durationText;
	
	private SeekBar.OnSeekBarChangeListener seekListener;
	
	{
		// This instance initializer runs after the superclass constructor and before init(), so
		// player, metaReceiver, handler and seekListener already exist when init wires them up.
		player = PlayerProvider.getPlayer();
		
		metaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("jp.welmerex.ValvoTia.metachanged".equals(intent.getAction())) {
					// Refreshes at once on a metadata change instead of waiting for the next tick.
					// The intent's extras are not read.
					updateProgress();
				}
			}
		};
		
		paused = true;
		
		handler = new PositionHandler(this);
		
		seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags change the label, as a preview: duration * progress / 1000. For
				// example, progress 250 of a 120000 track gives 30000, shown as 00:30. The player
				// is not moved until the touch ends.
				if (fromUser) {
					long duration = player.getDuration();
					long pos      = duration * progress / 1000L;
					elapsedText.setText(formatTime((int) pos));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				seeking = true;
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Converts the 0–1000 thumb value back with the same formula and seeks once, on
				// release. Clearing seeking afterwards lets the next tick read the new position.
				long duration = player.getDuration();
				long pos      = duration * progressBar.getProgress() / 1000L;
				player.seekTo(pos);
				seeking = false;
			}
		};
	}
	
	public MediaPositionSeekBar(Context context) {
		super(context);
		init(context);
	}
	
	public MediaPositionSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MediaPositionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!receiverRegistered) {
			IntentFilter f = new IntentFilter();
			f.addAction("jp.welmerex.ValvoTia.metachanged");
			// Re-registers only after onDetachedFromWindow has released the receiver.
			getContext().registerReceiver(metaReceiver, f);
			receiverRegistered = true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Stops the tick loop before the receiver is released, so no further updates are queued
		// for a detached view.
		pause();
		
		AppUtils.unregisterReceiver(getContext(), metaReceiver);
		receiverRegistered = false;
	}
	
	/**
	 * At most one BAR_UPDATE is ever queued, because any pending one is removed before the new one
	 * is sent. Repeated calls therefore cannot start parallel loops.
	 */
	private void scheduleUpdate(long delayMillis) {
		if (!paused) {
			Message msg = handler.obtainMessage(BAR_UPDATE);
			handler.removeMessages(BAR_UPDATE);
			handler.sendMessageDelayed(msg, delayMillis);
		}
	}
	
	private void stopUpdates() {
		handler.removeMessages(BAR_UPDATE);
	}
	
	private boolean hasPendingUpdate() {
		return handler.hasMessages(BAR_UPDATE);
	}
	
	private long updateProgress() {
		if (seeking) {
			return 0;
		}
		
		long pos = player.getCurrentPosition();
		long max = player.getDuration();
		// A zero or unknown duration leaves the bar where it was and avoids division by zero.
		// Otherwise pos 30000 of max 120000 sets progress 250.
		if (max > 0) {
			long prog = 1000L * pos / max;
			progressBar.setProgress((int) prog);
		}
		durationText.setText(formatTime(max));
		elapsedText.setText(formatTime(pos));
		
		// Each 500 ms tick while not playing flips the label, giving one on/off cycle per second.
		// When playback resumes, the label is forced visible.
		if (player.isPlaying()) {
			elapsedText.setVisibility(View.VISIBLE);
		} else {
			// blink while not playing
			elapsedText.setVisibility(elapsedText.getVisibility() == View.INVISIBLE
					? View.VISIBLE
					: View.INVISIBLE
			);
		}
		
		return pos;
	}
	
	public void pause() {
		paused = true;
		stopUpdates();
	}
	
	/**
	 * Starts the loop with an immediate tick unless a message is already pending, so a second
	 * resume() doesn't disturb the timing.
	 */
	public void resume() {
		paused = false;
		if (!hasPendingUpdate()) {
			scheduleUpdate(0);
		}
	}
	
	private void init(Context context) {
		// initialize view.
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.widget_media_position_seek_bar, this);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// seek bar
		progressBar = findViewById(R.id.media_progress);
		progressBar.setOnSeekBarChangeListener(seekListener);
		// Progress uses a fixed 0–1000 scale whatever the track length. updateProgress and the
		// seek listener convert it using the duration.
		progressBar.setMax(1000);
		// elapsed text
		elapsedText = findViewById(R.id.media_elapsed);
		elapsedText.setText("--:--");
		// duration text
		durationText = findViewById(R.id.media_duration);
		durationText.setText("--:--");
		// time formatter
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		// register broadcast receiver
		IntentFilter f = new IntentFilter();
		f.addAction("jp.welmerex.ValvoTia.metachanged");
		// Registered here during construction and marked so onAttachedToWindow won't register it
		// again.
		context.registerReceiver(metaReceiver, f);
		receiverRegistered = true;
		// isInEditMode is true in layout-editor previews, where this skips the player query.
		if (!isInEditMode()) {
			// initial update
			updateProgress();
		}
	}
	
	private String formatTime(long time) {
		// For 3723000: totalSecond 3723, hour 1, minute 2, second 3, giving "1:02:03". Under an
		// hour the result is "MM:SS", e.g. 65000 gives "01:05".
		int totalSecond = (int) (time / 1000L);
		int second      = totalSecond % 60;
		int minute      = totalSecond / 60 % 60;
		int hour        = totalSecond / (60 * 60);
		
		// The Formatter appends to the shared builder, so the builder is emptied first. The String
		// returned is taken before the next call clears it again.
		formatBuilder.setLength(0);
		if (hour > 0) {
			return formatter
					       .format("%d:%02d:%02d", hour, minute, second)
					       .toString();
		}
		return formatter
				       .format("%02d:%02d", minute, second)
				       .toString();
	}
}
