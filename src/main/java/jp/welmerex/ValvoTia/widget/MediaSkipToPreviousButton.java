/*
 * Image button that starts MediaPlaybackService with a previous command on click and rewinds the
 * player while held. The repeat callback records the start position at repeatCount 0. It then
 * seeks backward by an amount that grows with howLong, stepping into the previous track when the
 * target drops below zero. A listener set from outside runs after the command instead of replacing
 * it.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.media.MediaPlaybackService;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaSkipToPreviousButton extends RepeatButton implements View.OnClickListener, RepeatButton.RepeatListener {
	private PlaybackController         player;
	private Intent                     intent;
	private View.OnClickListener       clickListener;
	/**
	 * Position when the hold began; it is shifted forward by a track's duration each time the
	 * rewind crosses into the previous track.
	 */
	private long                       seekStartPosition;
	private long                       lastSeekOffset;
	
	{
		player = PlayerProvider.getPlayer();
	}
	
	public MediaSkipToPreviousButton(Context context) {
		super(context);
		init(context);
	}
	
	public MediaSkipToPreviousButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MediaSkipToPreviousButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// initialize image
		setImageResource(AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonPrevBackground));
		setBackgroundDrawable(null);
		// listener
		super.setOnClickListener(this);
		super.setRepeatListener(this, 200);
		intent = new Intent(context, MediaPlaybackService.class)
				         .setAction("jp.welmerex.ValvoTia.musicservicecommand.previous");
	}
	
	@Override
	public void onClick(View v) {
		sendCommand();
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Stores the listener rather than installing it, so this button stays the real click
		// listener and still sends the command.
		clickListener = l;
	}
	
	@Override
	public void onRepeat(View view, long howLong, int repeatCount) {
		if (repeatCount == 0) {
			seekStartPosition = player.getCurrentPosition();
			lastSeekOffset = 0L;
		} else {
			// Rewind amount: 10 × howLong below 5000 and 40 × beyond that. howLong 2000 gives
			// 20000, and howLong 6000 gives 90000.
			long elapsedTime = 10 * howLong;
			if (howLong >= 5000L) {
				elapsedTime = 50000L + 40 * (howLong - 5000L);
			}
			long seekPosition = seekStartPosition - elapsedTime;
			// Below zero, steps back a track and adds that new track's duration, read after
			// skipToPrevious. For example, -3000 in a 200000 track becomes 197000, near its end.
			if (seekPosition < 0) {
				player.skipToPrevious();
				long duration = player.getDuration();
				seekStartPosition += duration;
				seekPosition += duration;
			}
			// Seeks only after more than 250 of new offset since the last seek. A negative
			// repeatCount always seeks to the current target.
			if (elapsedTime - lastSeekOffset > 250L || repeatCount < 0) {
				player.seekTo(seekPosition);
				lastSeekOffset = elapsedTime;
			}
		}
	}
	
	private void sendCommand() {
		getContext().startService(intent);
	}
}
