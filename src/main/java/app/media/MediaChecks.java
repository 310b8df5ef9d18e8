package app.media;

import com.valvotia.android.apps.music.media.MediaServiceBinder;

/**
 * Checks on media names and on the player.
 */
public final class MediaChecks {

    private MediaChecks() {
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** True when the playback service is bound and has a track loaded. */
    public static boolean isMediaAvailable() {
        return MediaServiceBinder.getPlaybackControl().getDataPath() != null;
    }
}
