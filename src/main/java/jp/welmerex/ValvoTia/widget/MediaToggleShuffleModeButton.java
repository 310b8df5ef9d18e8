/*
 * Shuffle-mode image button that sends a toggle-shuffle-mode action to MediaPlaybackService on
 * click. It redraws its icon from the mode number carried by shuffle-mode-changed broadcasts. The
 * receiver is registered during construction and tracked by receiverRegistered, so attaching
 * registers it again only after a detach has released it. The button shows the off icon until the
 * first broadcast arrives.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.media.MediaPlaybackService;
import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaToggleShuffleModeButton extends AppCompatImageButton implements View.OnClickListener {
	private int                  shuffleOffIcon;
	private int                  shuffleOnIcon;
	private BroadcastReceiver    stateReceiver;
	private Intent               intent;
	private View.OnClickListener clickListener;
	private boolean              receiverRegistered;
	
	{
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("jp.welmerex.ValvoTia.service.action.ACTION_SHUFFLE_MODE_CHANGED".equals(action)) {
					// A broadcast without the mode extra counts as mode 0 and shows the off icon.
					int shuffleMode = intent.getIntExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_SHUFFLE_MODE", 0);
					updateIcon(shuffleMode);
				}
			}
		};
	}
	
	public MediaToggleShuffleModeButton(Context context) {
		super(context);
		init(context);
	}
	
	public MediaToggleShuffleModeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MediaToggleShuffleModeButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@Override
	public void onClick(View v) {
		sendCommand();
		// The outer listener runs only after the toggle command has been sent.
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Skipped right after construction, since init already registered the receiver.
		if (!receiverRegistered) {
			getContext().registerReceiver(stateReceiver, new IntentFilter("jp.welmerex.ValvoTia.service.action.ACTION_SHUFFLE_MODE_CHANGED"));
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
		// and keeps sending the command.
		clickListener = l;
	}
	
	private void init(Context context) {
		// get resource
		shuffleOffIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonShuffleOffBackground);
		shuffleOnIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonShuffleOnBackground);
		// initialize image
		setImageResource(shuffleOffIcon);
		setBackgroundDrawable(null);
		// listener
		super.setOnClickListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.welmerex.ValvoTia.service.action.ACTION_SHUFFLE_MODE_CHANGED");
		// Registered during construction, so icon updates arrive even before the view is attached.
		context.registerReceiver(stateReceiver, intentFilter);
		receiverRegistered = true;
		// Built once; the icon follows the mode only when the service's broadcast comes back, not
		// at click time.
		intent = new Intent(context, MediaPlaybackService.class)
				         .setAction("jp.welmerex.ValvoTia.service.action.ACTION_TOGGLE_SHUFFLE_MODE");
	}
	
	private void updateIcon(int shuffleMode) {
		// Modes 1 and 2 both show the on icon and 0 shows the off icon. Any other value leaves the
		// icon unchanged.
		switch (shuffleMode) {
			case 1:
			case 2: {
				setImageResource(shuffleOnIcon);
				break;
			}
			case 0: {
				setImageResource(shuffleOffIcon);
				break;
			}
		}
	}
	
	private void sendCommand() {
		getContext().startService(intent);
	}
}
