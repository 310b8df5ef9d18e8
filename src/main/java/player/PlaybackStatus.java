package player;

/**
 * Controls and state of the player, as MediaServiceBinder.getPlaybackControl() hands them out.
 */
public interface PlaybackStatus {
    int removeTrack(long id);

    void pause();

    void play();

    void next();

    void prev();

    void open(long[] list, int position);

    void enqueue(long[] list, int action);

    long getCurrentPosition();

    long seek(long pos);

    long getDuration();

    boolean isPlaying();

    int getAudioSessionId();

    String getTrackName();

    String getAlbumName();

    long getAlbumId();

    String getArtistName();

    long getSeekablePosition();

    long getBufferedPosition();

    String getDataPath();
}
