package app.media;

import android.util.Log;

import timber.log.Timber;

/**
 * Writes the app's log lines to logcat, under the app's tag when the caller gives none.
 */
public class LogTree extends Timber.Tree {

    private static final String TAG = "ValvoTia";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag != null ? tag : TAG, message);
    }
}
