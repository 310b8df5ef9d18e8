/*
 * Picks a string resource based on the runtime class of the SpError and formats it with the
 * error's code.
 */
package lyrics;

import android.content.Context;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

/**
 * The text shown for a failed lyrics request, by the kind of error, with its code.
 */
public final class ErrorMessages {
  private ErrorMessages() {
  }

  public static String getMessage(Context context, SpError error) {
    int resId;
    // The checks run in order, so the first matching type decides the text; any error matching
    // none of them gets the unknown text.
    if (error instanceof SpNetworkError) {
      resId = R.string.message_lyrics_error_network;
    } else if (error instanceof SpServerError) {
      resId = R.string.message_lyrics_error_server;
    } else if (error instanceof SpDataError) {
      resId = R.string.message_lyrics_error_data;
    } else {
      resId = R.string.message_lyrics_error_unknown;
    }
    // error.code fills the format argument of whichever resource was chosen.
    return context.getString(resId, error.code);
  }
}
