/*
 * TextView that shows the title of the current track, copied unformatted from the "track" extra of
 * metachanged broadcasts. The receiver is registered in each constructor, unregistered on detach
 * and registered again on attach. A registration flag keeps the first attach from registering
 * twice.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaNowPlayingTitleView extends AppCompatTextView {
  private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if ("jp.welmerex.ValvoTia.metachanged".equals(intent.getAction())) {
        String track = intent.getStringExtra("track");
        setTitle(track);
      }
    }
  };

  /**
   * True once any constructor has registered. Cleared on detach so that a reattach registers
   * again.
   */
  private boolean metaReceiverRegistered;

  public MediaNowPlayingTitleView(Context context) {
    super(context);
    registerMetaReceiver(context);
  }

  public MediaNowPlayingTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    registerMetaReceiver(context);
  }

  public MediaNowPlayingTitleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    registerMetaReceiver(context);
  }

  /**
   * Unlike the album and artist views, the text is not passed through AppUtils. A missing extra
   * gives null, which TextView shows as empty text.
   */
  private void setTitle(String title) {
    setText(title);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (!metaReceiverRegistered) {
      registerMetaReceiver(getContext());
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    AppUtils.unregisterReceiver(getContext(), metaReceiver);
    // Reset after unregistering so that the attach check registers again when the view returns to
    // a window.
    metaReceiverRegistered = false;
  }

  private void registerMetaReceiver(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.welmerex.ValvoTia.metachanged");
    context.registerReceiver(metaReceiver, filter);
    metaReceiverRegistered = true;
  }
}
