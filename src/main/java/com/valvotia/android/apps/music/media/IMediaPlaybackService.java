package com.valvotia.android.apps.music.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of MediaPlaybackService, in the shape of an AIDL interface. The service
 * runs in the app's process, so a client gets the service's MediaPlaybackStub itself back from
 * asInterface().
 */
public interface IMediaPlaybackService extends IInterface {
    int removeFromQueue(long id) throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void skipToNext() throws RemoteException;

    void skipToPrevious() throws RemoteException;

    void open(long[] list, int position) throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    long getCurrentPosition() throws RemoteException;

    long seekTo(long pos) throws RemoteException;

    long getDuration() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    String getTrackTitle() throws RemoteException;

    String getAlbumName() throws RemoteException;

    long getNowPlayingAlbumId() throws RemoteException;

    String getArtistName() throws RemoteException;

    long getNowPlayingArtistId() throws RemoteException;

    long currentItemId() throws RemoteException;

    long getSeekablePosition() throws RemoteException;

    long getBufferedPosition() throws RemoteException;

    String getDataPath() throws RemoteException;

    /** What the service returns from onBind(). */
    abstract class MediaPlaybackStub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.valvotia.android.apps.music.media.IMediaPlaybackService";

        public MediaPlaybackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder or one from another process. */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            return obj == null ? null : (IMediaPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
