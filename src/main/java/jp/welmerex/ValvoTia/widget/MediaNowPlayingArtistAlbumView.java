/*
 * TextView that shows the current track as artist and album joined together, updated from
 * metachanged broadcasts carrying "artist" and "album" extras. The receiver is registered in each
 * constructor, unregistered on detach and registered again on the next attach. A flag set by
 * registerMetaReceiver and cleared on detach stops the first attach from registering a second
 * time.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import jp.welmerex.ValvoTia.util.AppUtils;

public class MediaNowPlayingArtistAlbumView extends AppCompatTextView {
  private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if ("jp.welmerex.ValvoTia.metachanged".equals(intent.getAction())) {
        String artist = intent.getStringExtra("artist");
        String album = intent.getStringExtra("album");
        setArtistAlbum(artist, album);
      }
    }
  };

  /**
   * Set by registerMetaReceiver and cleared by onDetachedFromWindow. onAttachedToWindow registers
   * only while it is false.
   */
  private boolean metaReceiverRegistered;

  public MediaNowPlayingArtistAlbumView(Context context) {
    super(context);
    registerMetaReceiver(context);
  }

  public MediaNowPlayingArtistAlbumView(Context context, AttributeSet attrs) {
    super(context, attrs);
    registerMetaReceiver(context);
  }

  public MediaNowPlayingArtistAlbumView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    registerMetaReceiver(context);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (!metaReceiverRegistered) {
      registerMetaReceiver(getContext());
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Unregisters through getContext(), which is the same context the constructors registered
    // against.
    AppUtils.unregisterReceiver(getContext(), metaReceiver);
    metaReceiverRegistered = false;
  }

  private void setArtistAlbum(String artist, String album) {
    // Each part is formatted by AppUtils on its own, then joined with " - ", so formatted texts X
    // and Y give "X - Y".
    setText(AppUtils.getArtistText(getContext(), artist) + " - "
        + AppUtils.getAlbumText(getContext(), album));
  }

  private void registerMetaReceiver(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.welmerex.ValvoTia.metachanged");
    context.registerReceiver(metaReceiver, filter);
    metaReceiverRegistered = true;
  }
}
