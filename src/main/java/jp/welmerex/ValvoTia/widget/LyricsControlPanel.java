/*
 * Vertical panel, inflated from a layout, with a search button and a remove button. Each click
 * goes to the ControlPanelListener set through setListener, and clicks do nothing while no
 * listener is set.
 */
package jp.welmerex.ValvoTia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import common.core.base.app.util.CursorUtils;

import jp.welmerex.ValvoTia.R;

public class LyricsControlPanel extends LinearLayout {
  private ControlPanelListener listener;

  public LyricsControlPanel(Context context) {
    super(context);
    setUpViews(context);
  }

  public LyricsControlPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpViews(context);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public LyricsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setUpViews(context);
  }

  private void setUpViews(Context context) {
    // The view passes itself as the root, so the inflated children are attached directly under
    // this LinearLayout.
    LayoutInflater.from(context).inflate(R.layout.widget_lyrics_control_panel, this);

    setOrientation(VERTICAL);

    // The listener is read when the click happens, not when the click handler is set up, so
    // setListener may be called at any time after construction.
    findViewById(R.id.lyrics_search_result_panel_search).setOnClickListener(v -> {
      if (CursorUtils.isNotNull(listener)) {
        listener.onSearchClick();
      }
    });
    findViewById(R.id.lyrics_search_result_panel_remove).setOnClickListener(v -> {
      if (CursorUtils.isNotNull(listener)) {
        listener.onRemoveClick();
      }
    });
  }

  public void setListener(ControlPanelListener listener) {
    this.listener = listener;
  }

  public interface ControlPanelListener {
    void onSearchClick();
    void onRemoveClick();
  }
}
