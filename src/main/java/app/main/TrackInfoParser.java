/*
 * Function that turns a metadata-change broadcast Intent into a NowPlaying built from its track,
 * artist and album string extras. AppProvider passes INSTANCE to Transformations.map, and any
 * missing extra arrives as null.
 */
package app.main;

import android.content.Intent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import media.NowPlaying;

final class TrackInfoParser extends Lambda implements Function1 {

    public static final TrackInfoParser INSTANCE = new TrackInfoParser();

    public final NowPlaying invoke(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        return new NowPlaying(intent.getStringExtra("track"), intent.getStringExtra("artist"), intent.getStringExtra("album"));
    }

    TrackInfoParser() {
        // The 1 is the arity Kotlin's Lambda base class records for a one-argument function.
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        // Untyped Function1 entry point called by map; an argument that is not an Intent throws
        // ClassCastException.
        return invoke((Intent) o);
    }

}
