/*
 * Connects activities to MediaPlaybackService and exposes the connected service through one shared
 * PlaybackStatus object. bind() starts the service, binds through a fresh context wrapper and
 * records the connection in a static map. The returned token is later handed to unbind() to
 * release exactly that connection. ConnectionDelegate stores the service interface in the static
 * remotePlayer field when a connection reports in and clears it on disconnection, and unbind()
 * also clears it once no connection remains. RemotePlaybackControl reads that field on every call,
 * so getPlaybackControl() can be used at any time but gives fallback values until a service is
 * connected.
 */
package com.valvotia.android.apps.music.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;

import app.media.MediaUtils;
import gesture.Preconditions;
import logging.Logger;
import player.PlaybackStatus;

public abstract class MediaServiceBinder {

    /**
     * Single service handle shared by every binding; whichever connection reported last sets it,
     * and it is null before the first connection and after the last unbind.
     */
    private static IMediaPlaybackService remotePlayer;

    /**
     * Maps each bind's wrapper context to the delegate given to bindService, so unbind() can hand
     * that same ServiceConnection to unbindService; only bind() adds entries, so every value is a
     * ConnectionDelegate.
     */
    private static HashMap connections = new HashMap();

    /**
     * Created once and never replaced, so callers may keep the reference; it forwards to whatever
     * remotePlayer holds at call time.
     */
    private static final PlaybackStatus playbackControl = new RemotePlaybackControl();

    /**
     * Opaque handle returned by bind(); its context is the key of the matching entry in
     * connections.
     */
    public static class BindingToken {
        BindingToken(ContextWrapper context) {
            this.context = context;
        }

        ContextWrapper context;
    }

    /**
     * Returns null without binding when MediaUtils.isInForeground() is false or when bindService()
     * fails; otherwise the token must later go to unbind() to release the connection.
     */
    public static BindingToken bind(Activity activity, ServiceConnection callback) {

        if (!MediaUtils.isInForeground()) {
            Logger.info("app is not foreground, can't bind to service");
            return null;
        }

        Preconditions.checkNotNull(activity);
        Logger.debug("bind: %s", activity.getClass().getSimpleName());

        // An activity embedded in a parent activity binds through the parent's context instead.
        Activity wrapper = activity.getParent();
        if (wrapper == null) {
            wrapper = activity;
        }
        // A new wrapper on each call gives every successful bind its own map key, even when the
        // same activity binds twice.
        ContextWrapper context = new ContextWrapper(wrapper);
        // The bind below passes flags 0, which does not create the service, so it is started here
        // first.
        context.startService(new Intent(context, MediaPlaybackService.class));
        ConnectionDelegate delegate = new ConnectionDelegate(callback);
        // The delegate is stored only when the bind request succeeds; the actual connection
        // arrives later through onServiceConnected.
        if (context.bindService((new Intent()).setClass(context, MediaPlaybackService.class), delegate, 0)) {
            connections.put(context, delegate);
            return new BindingToken(context);
        }
        Logger.warn("Failed to bind to service");

        return null;
    }

    /**
     * A null token, or one already unbound, only logs a warning, so a second unbind with the same
     * token does nothing.
     */
    public static void unbind(BindingToken token) {
        if (token == null) {
            Logger.warn("Trying to unbind with null token");
            return;
        }
        ContextWrapper context = token.context;
        // Removing the entry before unbinding makes a repeated call find nothing and return early.
        ConnectionDelegate delegate = (ConnectionDelegate) connections.remove(context);
        if (delegate == null) {
            Logger.warn("Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(delegate);
        // Android does not call onServiceDisconnected for an explicit unbind, so the shared handle
        // is cleared here once the last connection is gone; while others remain open it stays set.
        if (connections.isEmpty()) {
            Logger.info("All connections have been disconnected");
            remotePlayer = null;
        }
    }

    /**
     * Wraps the caller's ServiceConnection so the shared remotePlayer follows the binding; the
     * wrapped callback may be null.
     */
    private static class ConnectionDelegate implements ServiceConnection {

        ServiceConnection delegate;

        ConnectionDelegate(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            Logger.debug("onServiceConnected()");
            // The handle is set before the caller is notified, so the caller's callback can
            // already use getPlaybackControl().
            setRemotePlayer(IMediaPlaybackService.MediaPlaybackStub.asInterface(obj));

            if (delegate != null) {
                delegate.onServiceConnected(classname, obj);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Logger.debug("onServiceDisconnected()");

            // The caller is notified while the old handle is still set; it is cleared only
            // afterwards.
            if (delegate != null) {
                delegate.onServiceDisconnected(classname);
            }

            setRemotePlayer(null);
        }
    }

    /**
     * Each method reads remotePlayer anew, calls the same method on it and returns its result. A
     * NullPointerException, as when no service is connected, or a RemoteException is logged and a
     * fallback is returned instead: 0 for numbers, false for isPlaying, null for strings and -1
     * for currentItemId.
     */
    private static class RemotePlaybackControl implements PlaybackStatus {

        private static final long[] emptyLongs = new long[0];

        public RemotePlaybackControl() {
        }

        @Override
        public int removeFromQueue(long id) {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).removeFromQueue(id);
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        /**
         * Commands that return nothing only log a failure; the caller gets no sign that the
         * command did not reach the service.
         */
        @Override
        public void pause() {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).pause();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void play() {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).play();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void skipToNext() {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).skipToNext();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void skipToPrevious() {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).skipToPrevious();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void open(long[] list, int position) {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).open(list, position);
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public void enqueue(long[] list, int action) {
            try {
                Preconditions.checkNotNull(getRemotePlayer()).enqueue(list, action);
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public long getCurrentPosition() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getCurrentPosition();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public long seekTo(long pos) {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).seekTo(pos);
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public long getDuration() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getDuration();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public boolean isPlaying() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).isPlaying();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return false;
        }

        @Override
        public int getAudioSessionId() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getAudioSessionId();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public String getTrackTitle() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getTrackTitle();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public String getAlbumName() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getAlbumName();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public long getNowPlayingAlbumId() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getNowPlayingAlbumId();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public String getArtistName() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getArtistName();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public long getNowPlayingArtistId() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getNowPlayingArtistId();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public long currentItemId() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).currentItemId();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            // Unlike the other numeric getters, this one falls back to -1 instead of 0.
            return -1;
        }

        @Override
        public long getSeekablePosition() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getSeekablePosition();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public long getBufferedPosition() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getBufferedPosition();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return 0;
        }

        @Override
        public String getDataPath() {
            try {
                return Preconditions.checkNotNull(getRemotePlayer()).getDataPath();
            } catch (NullPointerException e) {
                Logger.logException(e);
            } catch (RemoteException ex) {
                Logger.logError(ex);
            }
            return null;
        }
    }

    /**
     * Package-private accessors for the shared handle, used by ConnectionDelegate and
     * RemotePlaybackControl.
     */
    static IMediaPlaybackService getRemotePlayer() {
        return remotePlayer;
    }

    static void setRemotePlayer(IMediaPlaybackService remotePlayer) {
        MediaServiceBinder.remotePlayer = remotePlayer;
    }

    /**
     * Returns the same instance on every call; usable before any bind, giving fallbacks until a
     * service connects.
     */
    public static PlaybackStatus getPlaybackControl() {
        return playbackControl;
    }
}
