package player;

/**
 * Controls and state of the player, as MediaServiceBinder.getPlaybackControl() hands them out.
 */
public interface PlaybackStatus {
    /** Removes every queue entry of the track; returns how many. */
    int removeFromQueue(long id);

    void pause();

    void play();

    void skipToNext();

    void skipToPrevious();

    /** Replaces the queue; the track at position is loaded and plays on play(). */
    void open(long[] list, int position);

    /** Adds to the queue; action 3 adds at the end. */
    void enqueue(long[] list, int action);

    long getCurrentPosition();

    long seekTo(long pos);

    long getDuration();

    boolean isPlaying();

    int getAudioSessionId();

    String getTrackTitle();

    String getAlbumName();

    long getNowPlayingAlbumId();

    String getArtistName();

    long getNowPlayingArtistId();

    /** The MediaStore id of the current track, -1 for none. */
    long currentItemId();

    long getSeekablePosition();

    long getBufferedPosition();

    String getDataPath();
}
