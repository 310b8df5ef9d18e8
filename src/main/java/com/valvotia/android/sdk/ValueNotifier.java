/*
 * Holds one value and a set of callbacks and tells them about changes. addObserver registers a
 * callback once and immediately hands it the current value on the caller's thread. setValue
 * ignores a value that is the same reference as the stored one; otherwise it stores it, copies the
 * listeners under the lock, and delivers the change on the given Handler or, if there is none,
 * through LyricsUtils.postToMainThread.
 */
package com.valvotia.android.sdk;

import android.os.Handler;

import java.util.Vector;

final class ValueNotifier implements LyricsSdk.SdkListener  {

    private final Vector listeners = new Vector();

    private Object value;
    private final Handler handler;

    /**
     * Initializes this notifier.
     */
    ValueNotifier(Handler h) {
        this(null, h);
    }

    @Override
    public void addObserver(final LyricsSdk.Callback callback) {
        final Object value;
        synchronized(this) {
            // The check and the add run under the same lock, so a callback is never registered
            // twice.
            if(!listeners.contains(callback)) {
                listeners.add(callback);
            }
            value = this.value;
        }

        // The current value is delivered outside the lock, on the caller's thread rather than the
        // handler.
        callback.onChanged(value);
    }

    @Override
    public synchronized void removeObserver(final LyricsSdk.Callback callback) {
        listeners.remove(callback);
    }

    @Override
    public void setValue(final Object result) {
        final LyricsSdk.Callback[] callbacks;

        synchronized(this) {
            // Uses reference equality, so an equal but distinct object still notifies.
            if(this.value == result) {
                return;
            }
            this.value = result;

            // A snapshot taken under the lock means observers added or removed later do not affect
            // this delivery.
            callbacks = new LyricsSdk.Callback[listeners.size()];
            listeners.toArray(callbacks);
        }

        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                // Callbacks run in reverse order of registration.
                for(int i = callbacks.length - 1; i >= 0; --i) {
                    final LyricsSdk.Callback callback = callbacks[i];
                    if(callback == null) continue;
                    callback.onChanged(result);
                }
            }
        };

        if(handler != null) {
            handler.post(notifyTask);
        }
        else {
            LyricsUtils.postToMainThread(notifyTask);
        }
    }

    ValueNotifier(Object initialValue, Handler h) {
        this.value = initialValue;
        this.handler = h;
    }
}
