/*
 * Shows the result of a lyrics lookup: an optional message, the poster's avatar and name, and an
 * icon for how the lyrics were found. bindResult sets all of this from a Lyrics object and a
 * LyricsMatch, and showNotFound is the empty case used at start-up. Clicks go through three
 * listener objects to an optional ResultListener. The avatar click passes along the poster link
 * stored at the last bind.
 */
package jp.welmerex.ValvoTia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.core.base.app.util.CursorUtils;

import jp.welmerex.ValvoTia.ImageLoaders;
import jp.welmerex.ValvoTia.ImageRequests;
import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.lyrics.LyricsMatch;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.sdk.Lyrics;
import jp.welmerex.sdk.LyricsUtils;

import logging.log.Logger;

import support.core.util.Equality;

public class LyricsSearchResultView extends LinearLayout {
  private ImageRequests imageLoader;
  private View kashiMessage;
  private ImageView foundByIcon;
  private ImageView postUserIcon;
  private TextView postUserName;

  private ResultListener listener;
  /**
   * Drawable ids for the three found-by states, read once from theme attributes in initViews and
   * used by bindResult.
   */
  private int notFoundBackground;
  private int appBackground;
  private int userBackground;

  public LyricsSearchResultView(Context context) {
    super(context);
    initViews(context);
  }

  public LyricsSearchResultView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public LyricsSearchResultView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater.from(context).inflate(R.layout.widget_lyrics_search_result_view, this);
    setOrientation(VERTICAL);

    imageLoader = ImageLoaders.with(this);
    kashiMessage = findViewById(R.id.lyrics_kashi_message);
    foundByIcon = (ImageView) findViewById(R.id.lyrics_found_by);

    postUserIcon = (ImageView) findViewById(R.id.lyrics_post_user_icon);
    // resultClickListener is a field initializer declared later in the class, but field
    // initializers run right after super(), before initViews, so it is already non-null here.
    postUserIcon.setOnClickListener(resultClickListener);

    postUserName = (TextView) findViewById(R.id.lyrics_post_user_name);

    notFoundBackground = AppUtils.getAttrResourceId(context, R.attr.lyricsButtonNotFoundBackground);
    appBackground = AppUtils.getAttrResourceId(context, R.attr.lyricsButtonFoundByAppBackground);
    userBackground = AppUtils.getAttrResourceId(context, R.attr.lyricsButtonFoundByUserBackground);

    // Starts in the not-found state, so poster views are hidden until the first real bind.
    showNotFound();
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  /**
   * match must not be null, because a switch on a null enum throws. A null lyrics value hides the
   * message and all poster views but still applies the icon for match.
   */
  public void bindResult(Lyrics lyrics, LyricsMatch match) {
    if (CursorUtils.isNotNull(lyrics)) {
      // Only the exact flag value "1" shows the message, and every other value hides it.
      kashiMessage.setVisibility(
          Equality.areEqual(lyrics.getKashiFlag(), "1") ? View.VISIBLE : View.GONE);

      postUserIcon.setVisibility(View.VISIBLE);
      // The link is kept in the shared click listener and read when the avatar is clicked. After a
      // null bind, the old link stays, but the avatar is hidden and cannot be clicked.
      resultClickListener.text = LyricsUtils.getPostUserLink(lyrics);
      Logger.debug("post user icon: %s", LyricsUtils.getPostUserIconUrl(lyrics));
      imageLoader.load(LyricsUtils.getPostUserIconUrl(lyrics)).circleCrop()
          .placeholder(R.drawable.ic_lyrics_post_user_default).into(postUserIcon);

      postUserName.setVisibility(View.VISIBLE);
      postUserName.setText(lyrics.getPostUserName());
    } else {
      kashiMessage.setVisibility(View.GONE);
      postUserIcon.setVisibility(View.GONE);
      postUserName.setVisibility(View.GONE);
    }

    // Not-found uses its own click listener, while the app and user states share
    // foundByClickListener and differ only in the drawable.
    switch (match) {
      case NOT_FOUND:
        foundByIcon.setImageResource(notFoundBackground);
        foundByIcon.setOnClickListener(notFoundClickListener);
        break;
      case APP:
        foundByIcon.setImageResource(appBackground);
        foundByIcon.setOnClickListener(foundByClickListener);
        break;
      case USER:
        foundByIcon.setImageResource(userBackground);
        foundByIcon.setOnClickListener(foundByClickListener);
        break;
    }
  }

  public void showNotFound() {
    bindResult(null, LyricsMatch.NOT_FOUND);
  }

  private OnClickListener notFoundClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      if (CursorUtils.isNotNull(listener)) {
        listener.onNotFoundClick();
      }
    }
  };

  private OnClickListener foundByClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      if (CursorUtils.isNotNull(listener)) {
        listener.onFoundByClick();
      }
    }
  };

  /**
   * A named class rather than an anonymous one, because it holds the mutable text field that
   * bindResult writes to.
   */
  private class ResultClickListener implements OnClickListener {
    String text;

    @Override public void onClick(View v) {
      if (CursorUtils.isNotNull(listener)) {
        listener.onPostUserClick(text);
      }
    }
  }

  private ResultClickListener resultClickListener = new ResultClickListener();

  public interface ResultListener {
    void onNotFoundClick();
    void onFoundByClick();
    void onPostUserClick(String postUserLink);
  }
}
