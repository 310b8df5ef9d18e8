/*
 * Repeat-mode image button that sends a toggle-repeat-mode action to MediaPlaybackService on
 * click. It redraws its icon from the mode number carried by repeat-mode-changed broadcasts. The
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

public class MediaToggleRepeatModeButton extends AppCompatImageButton implements View.OnClickListener {
	private int                  repeatOffIcon;
	private int                  repeatAllIcon;
	private int                  repeatOneIcon;
	private BroadcastReceiver    stateReceiver;
	private Intent               intent;
	private View.OnClickListener clickListener;
	private boolean              receiverRegistered;
	
	{
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("jp.welmerex.ValvoTia.service.action.ACTION_REPEAT_MODE_CHANGED".equals(action)) {
					// A broadcast without the mode extra counts as mode 0 and shows the off icon.
					int repeatMode = intent.getIntExtra("jp.welmerex.ValvoTia.service.extra.EXTRA_REPEAT_MODE", 0);
					updateIcon(repeatMode);
				}
			}
		};
	}
	
	public MediaToggleRepeatModeButton(Context context) {
		super(context);
		init(context);
	}
	
	public MediaToggleRepeatModeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MediaToggleRepeatModeButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
			getContext().registerReceiver(stateReceiver, new IntentFilter("jp.welmerex.ValvoTia.service.action.ACTION_REPEAT_MODE_CHANGED"));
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
		repeatOffIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonRepeatOffBackground);
		repeatAllIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonRepeatAllBackground);
		repeatOneIcon = AppUtils.getResourceIdFromAttr(context, R.attr.mediaButtonRepeatOneBackground);
		// initialize image
		setImageResource(repeatOffIcon);
		setBackgroundDrawable(null);
		// listener
		super.setOnClickListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.welmerex.ValvoTia.service.action.ACTION_REPEAT_MODE_CHANGED");
		// Registered during construction, so icon changes are received even before the view is
		// attached.
		context.registerReceiver(stateReceiver, intentFilter);
		receiverRegistered = true;
		// Built once; every click starts the service with the same toggle action, and the icon
		// changes only when the broadcast comes back.
		intent = new Intent(context, MediaPlaybackService.class)
				         .setAction("jp.welmerex.ValvoTia.service.action.ACTION_TOGGLE_REPEAT_MODE");
	}
	
	private void updateIcon(int repeatMode) {
		// Mode 1 shows the repeat-one icon and mode 2 the repeat-all icon. Any other value leaves
		// the current icon unchanged.
		switch (repeatMode) {
			case 0: {
				setImageResource(repeatOffIcon);
				break;
			}
			case 1: {
				setImageResource(repeatOneIcon);
				break;
			}
			case 2: {
				setImageResource(repeatAllIcon);
				break;
			}
		}
	}
	
	private void sendCommand() {
		getContext().startService(intent);
	}
}
