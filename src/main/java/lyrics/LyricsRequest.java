package lyrics;

import android.os.Bundle;

/**
 * A request that can be run more than once. Its outcome arrives through the LyricsCallback.
 */
public interface LyricsRequest {
  void execute(Bundle params, LyricsCallback callback);


  /**
   * Implementations cancel the call started by the latest execute.
   */
  void cancel();


  /**
   * The params of the latest execute, for a retry; null before the first.
   */
  Bundle getLastArguments();
}
