/*
 * Static logging front end whose level methods all forward to log with a priority from 2 for
 * verbose up to 6 for error. log has an empty body, so every message and argument is dropped. The
 * packArgs overloads fill a seven-slot array that is reused per thread, which saves an allocation
 * for each call's format arguments.
 */
package com.valvotia.android.sdk;

abstract class Logger
{
    // Per-thread reusable array for format arguments.
    private static final ThreadLocal argsPool;
    
    static {
        // Each thread gets its own array on first use, so threads never share slots.
        argsPool = new ThreadLocal() {
            @Override
            protected Object[] initialValue() {
                return new Object[7];
            }
        };
    }
    
    // Logging is disabled: messages are discarded.
    private static void log(final int i, final Throwable t, final String s, final Object... array) {
    }
    
    static void error(final Throwable t, final String s, final Object... array) {
        log(6, t, s, array);
    }
    
    static void warn(final String s, final Object... array) {
        log(5, null, s, array);
    }
    
    static Object[] packArgs(final Object o) {
        // Returns the same array on every call from this thread, and slots past those written keep
        // values from earlier calls. A caller must use the result before calling packArgs again on
        // the same thread.
        final Object[] array = (Object[])Logger.argsPool.get();
        array[0] = o;
        return array;
    }
    
    static void verbose(final String s, final Object... array) {
        log(2, null, s, array);
    }
    
    static void debug(final String s, final Object... array) {
        log(3, null, s, array);
    }
    
    static Object[] packArgs(final Object o, final Object o2) {
        final Object[] array = (Object[])Logger.argsPool.get();
        array[0] = o;
        array[1] = o2;
        return array;
    }
    
    static void warnThrowable(final Throwable t, final String s, final Object... array) {
        log(5, t, s, array);
    }
    
    static Object[] packArgs(final Object o, final Object o2, final Object o3, final Object o4) {
        final Object[] array = (Object[])Logger.argsPool.get();
        array[0] = o;
        array[1] = o2;
        array[2] = o3;
        array[3] = o4;
        return array;
    }
    
    static void info(final String s, final Object... array) {
        log(4, null, s, array);
    }
    
    static Object[] packArgs(final Object o, final Object o2, final Object o3) {
        final Object[] array = (Object[])Logger.argsPool.get();
        array[0] = o;
        array[1] = o2;
        array[2] = o3;
        return array;
    }
    
    static Object[] packArgs(final Object o, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6) {
        final Object[] array = (Object[])Logger.argsPool.get();
        array[0] = o;
        array[1] = o2;
        array[2] = o3;
        array[3] = o4;
        array[4] = o5;
        array[5] = o6;
        return array;
    }
}
