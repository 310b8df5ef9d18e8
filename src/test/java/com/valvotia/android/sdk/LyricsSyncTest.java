/*
 * Builds a LyricsSdk and an SpLyricsView inside an activity, attaches a new lyrics builder to the
 * view, and publishes three line-synced lines through the SDK's observable. The lines start at 0,
 * 1000 and 2000 ms of a 3000 ms track. The view polls a fake player whose position is a field the
 * test sets. activeLineAt moves the main looper clock on by 250 ms so a poll runs, then reads the
 * highlighted line.
 */
package com.valvotia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.MediaController;

import app.lyrics.TimedTextParser;

import java.time.Duration;

import jp.welmerex.sdk.SpLyricsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.lyrics.LyricsLibrary;

/** The active (highlighted) line of the lyrics view follows the player's position. */
@RunWith(RobolectricTestRunner.class)
public class LyricsSyncTest {
    /**
     * Shared between the test, which sets it, and Player, which reports it as the current
     * position.
     */
    private int position;
    private SpLyricsView view;

    @Test
    public void activeLineFollowsThePlaybackPosition() throws Exception {
        LyricsSdk sdk = LyricsSdk.newBuilder(RuntimeEnvironment.getApplication()).build();
        view = new SpLyricsView(RuntimeEnvironment.getApplication(), null);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.setMediaPlayer(new Player());
        sdk.newLyricsBuilder().attachTo(view);
        // The 3000 ms given to the parser matches Player.getDuration.
        sdk.getLyricsObservable().setValue(LyricsContent.create(new TrackDetails.TrackDetailsBuilder()
                .setTimedLyrics(TimedTextParser.parseBinary(LyricsLibrary.lineSynced(
                        "[00:00.00]one\n[00:01.00]two\n[00:02.00]three"), 3000)).build()));
        view.startPlayback();

        assertEquals(1, activeLineAt(1500));
        assertEquals(2, activeLineAt(2500));
        assertEquals(0, activeLineAt(500));
        view.setAdditionalRefreshPosition(600);
        assertEquals(1, activeLineAt(500));
        // Once stopped (after the poll already scheduled), the line stays.
        view.stopPlayback();
        // Records whatever line the last poll left, so the check below shows only that moving the
        // position to 0 changes nothing.
        int stopped = activeLineAt(2500);
        assertEquals(stopped, activeLineAt(0));
    }

    private int activeLineAt(int millis) {
        position = millis;
        // Moves the main looper's clock on by 250 ms, running any position poll scheduled in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return view.getActiveLine();
    }

    /**
     * Always reports playing with a 3000 ms duration; seekTo writes the same shared position that
     * getCurrentPosition returns.
     */
    private final class Player implements MediaController.MediaPlayerControl {
        public void start() {}
        public void pause() {}
        public int getDuration() { return 3000; }
        public int getCurrentPosition() { return position; }
        public void seekTo(int pos) { position = pos; }
        public boolean isPlaying() { return true; }
        public int getBufferPercentage() { return 100; }
        public boolean canPause() { return true; }
        public boolean canSeekBackward() { return true; }
        public boolean canSeekForward() { return true; }
        public int getAudioSessionId() { return 0; }
    }
}
