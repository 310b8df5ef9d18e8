package app.lyrics;

/**
 * Who found a track's lyrics, as stored in the lyrics_found_by column of track_extras:
 * -1 none, 0 chosen by the user, 1 found by the app.
 */
public enum LyricsSource {
    NOT_FOUND(-1),
    USER(0),
    APP(1);

    private final int value;

    LyricsSource(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Any value other than 0 and 1 reads as NOT_FOUND. */
    public static LyricsSource fromValue(final int value) {
        for (final LyricsSource source : values()) {
            if (source.value == value) {
                return source;
            }
        }
        return NOT_FOUND;
    }
}
