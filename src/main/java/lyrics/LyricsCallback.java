/*
 * Receives the outcome of one LyricsRequest execute: the converted result on success, or one error
 * method chosen from the failure's kind.
 */
package lyrics;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

public interface LyricsCallback {
  void onSuccess(Object result);

  void onDataError(SpDataError error);

  void onNetworkError(SpNetworkError error);

  void onCancel();

  void onServerError(SpServerError error);
}
