/*
 * Static methods that pass messages and throwables to Timber at verbose, debug, info, warn and
 * error level; output goes to whatever trees plant has added. Several names map to one level: d,
 * debug and log go to debug, and e, error, logError and logException all go to Timber.e.
 */
package logging;

import timber.log.Timber;

/**
 * The app's log: a static facade over Timber. Messages are format strings with their arguments.
 */
public final class Logger {
    private Logger() {
    }

    /**
     * Until a tree is planted, Timber drops every call made through this class.
     */
    public static void plant(final Timber.Tree tree) {
        Timber.plant(tree);
    }

    /**
     * Timber applies args to message as a format string.
     */
    public static void v(final String message, final Object... args) {
        Timber.v(message, args);
    }

    public static void v(final Throwable t) {
        Timber.v(t);
    }

    public static void verbose(final String message, final Object... args) {
        Timber.v(message, args);
    }

    public static void d(final String message, final Object... args) {
        Timber.d(message, args);
    }

    public static void debug(final String message, final Object... args) {
        Timber.d(message, args);
    }

    /**
     * log writes at debug level, not info.
     */
    public static void log(final String message, final Object... args) {
        Timber.d(message, args);
    }

    public static void log(final Throwable t) {
        Timber.d(t);
    }

    public static void i(final String message, final Object... args) {
        Timber.i(message, args);
    }

    public static void info(final String message, final Object... args) {
        Timber.i(message, args);
    }

    public static void w(final String message, final Object... args) {
        Timber.w(message, args);
    }

    public static void warn(final String message, final Object... args) {
        Timber.w(message, args);
    }

    public static void warn(final Throwable t) {
        Timber.w(t);
    }

    public static void e(final String message, final Object... args) {
        Timber.e(message, args);
    }

    public static void e(final Throwable t) {
        Timber.e(t);
    }

    public static void error(final String message, final Object... args) {
        Timber.e(message, args);
    }

    public static void error(final Throwable t) {
        Timber.e(t);
    }

    /**
     * Logs the throwable together with the formatted message at error level.
     */
    public static void error(final Throwable t, final String message, final Object... args) {
        Timber.e(t, message, args);
    }

    public static void logError(final Throwable t) {
        Timber.e(t);
    }

    public static void logException(final Throwable t) {
        Timber.e(t);
    }
}
