/*
 * Play/pause image button that sends a togglepause command to MediaPlaybackService on click. It
 * swaps its icon when a playstatechanged broadcast reports the playing extra. The receiver is
 * registered during construction and tracked by receiverRegistered, so attaching registers it
 * again only after a detach has released it. The button shows the play icon until the first
 * broadcast arrives.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import jp.welmerex.ValvoTia.ValvotiaApplication;
import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.media.MediaPlaybackService;
import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaTogglePlayPauseButton extends AppCompatImageButton implements View.OnClickListener {
	private int                  playIcon;
	private int                  pauseIcon;
	private BroadcastReceiver    stateReceiver;
	private Intent               intent;
	private View.OnClickListener clickListener;
	private boolean              receiverRegistered;
	
	{
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("jp.welmerex.ValvoTia.playstatechanged".equals(intent.getAction())) {
					// A broadcast without the playing extra counts as not playing and shows the
					// play icon.
					boolean playing = intent.getBooleanExtra("playing", false);
					updateIcon(playing);
				}
			}
		};
	}
	
	public MediaTogglePlayPauseButton(Context context) {
		super(context);
		init(context);
	}
	
	public MediaTogglePlayPauseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MediaTogglePlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@Override
	public void onClick(View v) {
		Context context = getContext();
		// Blocked only when the application is a ValvotiaApplication that denies playback
		// control. When blocked, neither the command nor the caller's listener runs.
		if (context != null) {
			Context appContext = context.getApplicationContext();
			if (appContext instanceof ValvotiaApplication) {
				if (!((ValvotiaApplication) appContext).isPlaybackControlAllowed()) {
					return;
				}
			}
		}
		
		sendCommand();
		// The outer listener runs only after the command has been sent.
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Skipped right after construction, since init already registered the receiver.
		if (!receiverRegistered) {
			getContext().registerReceiver(stateReceiver, new IntentFilter("jp.welmerex.ValvoTia.playstatechanged"));
			receiverRegistered = true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The receiver is registered in init during construction, again on reattach, and released here.
		AppUtils.unregisterReceiver(getContext(), stateReceiver);
		receiverRegistered = false;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Stores the listener rather than installing it, so this button stays the click listener
		// and the command is always sent first.
		clickListener = l;
	}
	
	private void init(Context context) {
		// get resource
		playIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonPlayBackground);
		pauseIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonPauseBackground);
		// initialize image
		setImageResource(playIcon);
		// Removes the button background so only the themed icon is drawn.
		setBackgroundDrawable(null);
		// listener
		super.setOnClickListener(this);
		IntentFilter playStateChangedReceiverFilter = new IntentFilter();
		playStateChangedReceiverFilter.addAction("jp.welmerex.ValvoTia.playstatechanged");
		// Registered during construction, so the icon can follow play state even before the view
		// is attached.
		context.registerReceiver(stateReceiver, playStateChangedReceiverFilter);
		receiverRegistered = true;
		// Built once and reused; every click starts the service with the same togglepause action.
		intent = new Intent(context, MediaPlaybackService.class)
				         .setAction("jp.welmerex.ValvoTia.musicservicecommand.togglepause");
	}
	
	private void updateIcon(boolean playing) {
		// The pause icon shows while playing, because a click would pause.
		setImageResource(playing ? pauseIcon : playIcon);
	}
	
	private void sendCommand() {
		getContext().startService(intent);
	}
}
