/*
 * Image button that starts MediaPlaybackService with a next command on click and fast-forwards the
 * player while held. The repeat callback records the start position at repeatCount 0. It then
 * seeks forward by an amount that grows with howLong, crossing into the next track when the target
 * passes the duration. A listener set from outside runs after the command instead of replacing it.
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

public class MediaSkipToNextButton extends RepeatButton implements View.OnClickListener, RepeatButton.RepeatListener {
	private PlaybackController         player;
	private Intent                     intent;
	private View.OnClickListener       clickListener;
	/**
	 * Position when the hold began; it is shifted back by a track's duration each time the seek
	 * crosses into the next track.
	 */
	private long                       seekStartPosition;
	private long                       lastSeekOffset;
	
	{
		player = PlayerProvider.getPlayer();
	}
	
	public MediaSkipToNextButton(Context context) {
		super(context);
		init(context);
	}
	
	public MediaSkipToNextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MediaSkipToNextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// initialize image
		setImageResource(AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonNextBackground));
		setBackgroundDrawable(null);
		// listener
		super.setOnClickListener(this);
		super.setRepeatListener(this, 200);
		intent = new Intent(context, MediaPlaybackService.class)
				         .setAction("jp.welmerex.ValvoTia.musicservicecommand.next");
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
		// Stores the listener rather than installing it, because this button must stay the real
		// click listener for the command to be sent.
		clickListener = l;
	}
	
	@Override
	public void onRepeat(View view, long howLong, int repeatCount) {
		if (repeatCount == 0) {
			seekStartPosition = player.getCurrentPosition();
			lastSeekOffset = 0L;
		} else {
			// The offset is 10 × howLong below 5000 and 40 × beyond that. howLong 2000 gives
			// 20000, and howLong 6000 gives 50000 + 40000 = 90000.
			long elapsedTime = 10 * howLong;
			if (howLong >= 5000L) {
				elapsedTime = 50000L + 40 * (howLong - 5000L);
			}
			long seekPosition = seekStartPosition + elapsedTime;
			long duration     = player.getDuration();
			// Past the end, skips ahead and shifts both values back by the old track's duration,
			// read before skipToNext. The offset then continues into the next track.
			if (seekPosition >= duration) {
				player.skipToNext();
				seekStartPosition -= duration;
				seekPosition -= duration;
			}
			// Seeks only once the offset has grown by more than 250 since the last seek, which
			// thins out seek calls. A negative repeatCount always seeks to the current target.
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
