package lyrics;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

/**
 * A request's callback that takes every kind of error in one place. A cancel is ignored.
 */
public interface RequestCallback extends LyricsCallback {
  void onError(SpError error);

  @Override
  default void onDataError(SpDataError error) {
    onError(error);
  }

  @Override
  default void onNetworkError(SpNetworkError error) {
    onError(error);
  }

  @Override
  default void onServerError(SpServerError error) {
    onError(error);
  }

  @Override
  default void onCancel() {
  }
}
