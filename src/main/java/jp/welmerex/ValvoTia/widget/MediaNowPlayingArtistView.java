/*
 * TextView that shows the artist of the current track, taken from the "artist" extra of
 * metachanged broadcasts and formatted by AppUtils.getArtistText. It tracks registration with an
 * inverted flag that marks detachment, not registration, so registerMetaReceiver itself keeps no
 * state.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaNowPlayingArtistView extends AppCompatTextView {
  private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if ("jp.welmerex.ValvoTia.metachanged".equals(intent.getAction())) {
        String artist = intent.getStringExtra("artist");
        setArtist(artist);
      }
    }
  };

  /**
   * False from construction, when the constructor has already registered, so the first attach does
   * nothing. Set only by onDetachedFromWindow.
   */
  private boolean metaReceiverDetached;

  public MediaNowPlayingArtistView(Context context) {
    super(context);
    // Every constructor registers the receiver against its own context. onDetachedFromWindow
    // unregisters it through getContext(), and onAttachedToWindow registers it again on reattach.
    registerMetaReceiver(context);
  }

  public MediaNowPlayingArtistView(Context context, AttributeSet attrs) {
    super(context, attrs);
    registerMetaReceiver(context);
  }

  public MediaNowPlayingArtistView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    registerMetaReceiver(context);
  }

  private void setArtist(String artist) {
    setText(AppUtils.getArtistText(getContext(), artist));
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (metaReceiverDetached) {
      // Cleared before registering, so the flag is reset on this path only, unlike the sibling
      // views where registerMetaReceiver sets their flag.
      metaReceiverDetached = false;
      registerMetaReceiver(getContext());
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    AppUtils.unregisterReceiver(getContext(), metaReceiver);
    // Marks that the receiver is gone, so that the next attach registers it again.
    metaReceiverDetached = true;
  }

  /**
   * Unlike the sibling views, this touches no flag. Only the attach and detach paths track
   * registration state.
   */
  private void registerMetaReceiver(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.welmerex.ValvoTia.metachanged");
    context.registerReceiver(metaReceiver, filter);
  }
}
