/*
 * Drives MediaPlaybackService through its binder interface and through start intents. It checks
 * queue order, the repeat and shuffle modes, previous and next, opening a file, removing from the
 * queue, and the broadcasts that announce each change. setUp installs a fresh media store and
 * service host for each test and looks up track ids by title. Playback time is simulated by
 * advancing the main looper's clock, so the track lengths in the field comment decide where each
 * timed step lands. command() and lastBroadcast() are the shared paths for sending start-intent
 * commands and reading the latest announcement.
 */
package com.valvotia.android.apps.music.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import player.PlaybackStatus;
import stubs.mediastore.MediaStoreStandIn;
import stubs.service.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * Prefixes that are joined with a command or action name to form the intent actions the
     * service is started with and broadcasts under.
     */
    private static final String COMMAND = "com.valvotia.android.apps.music.musicservicecommand.";
    private static final String SERVICE_ACTION = "com.valvotia.android.apps.music.service.action.";

    private Application app;
    private ServiceHost<MediaPlaybackService> host;
    private IMediaPlaybackService player;
    // Quiet Rooms 2 s, Open Window 1 s, Harbor Song 1.5 s, Paper Skies 2.5 s
    private long quietRooms, openWindow, harborSong, paperSkies;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn media = MediaStoreStandIn.install(app);
        host = ServiceHost.install(app, MediaPlaybackService.class);
        player = IMediaPlaybackService.MediaPlaybackStub.asInterface(host.service().onBind(null));
        quietRooms = media.trackId("Quiet Rooms");
        openWindow = media.trackId("Open Window");
        harborSong = media.trackId("Harbor Song");
        paperSkies = media.trackId("Paper Skies");
    }

    /**
     * Sends the action as a start intent and hands it to the service through deliverStarted. It
     * then drains the main looper so everything the command posts has run before the assertions.
     */
    private void command(String action) {
        app.startService(new Intent(app, MediaPlaybackService.class).setAction(action));
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span,
     * which the tests treat as that much playback time.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the ids of every audio row ordered by _ID. Each id goes into the slot given by the
     * cursor position, so the array keeps that order.
     */
    private long[] allTracks() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media._ID)) {
            long[] ids = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                ids[cursor.getPosition()] = cursor.getLong(0);
            }
            return ids;
        }
    }

    private String column(long id, String column) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {column}, "_id=" + id, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Searches the recorded broadcasts from newest to oldest, so when an action was sent several
     * times the latest one is returned; an action never sent fails the test.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void queueOpenedThroughThePlaybackControlPlaysAndAnnouncesTheTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaServiceBinder.BindingToken token = MediaServiceBinder.bind(activity, null);
        try {
            // The looper is drained after binding so the connection is in place before
            // getPlaybackControl is read.
            shadowOf(Looper.getMainLooper()).idle();
            PlaybackStatus control = MediaServiceBinder.getPlaybackControl();
            control.open(new long[] {harborSong, quietRooms}, 0);
            control.play();

            assertTrue(control.isPlaying());
            assertEquals("Harbor Song", control.getTrackTitle());
            Intent meta = lastBroadcast("com.valvotia.android.apps.music.metachanged");
            assertEquals(harborSong, meta.getLongExtra("id", -1));
            assertEquals("Harbor Song", meta.getStringExtra("track"));
            assertEquals("The Harbor Lights", meta.getStringExtra("artist"));
            assertEquals("Quiet Rooms", meta.getStringExtra("album"));
            // The duration extra is accepted within 50 ms of Harbor Song's 1.5 s; the
            // three-argument assertEquals compares the values as doubles.
            assertEquals(1500, meta.getLongExtra("com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_DURATION", 0), 50);
            assertTrue(lastBroadcast("com.valvotia.android.apps.music.playstatechanged").getBooleanExtra("playing", false));
        } finally {
            // Unbinding in finally keeps a failed assertion from leaving the activity bound.
            MediaServiceBinder.unbind(token);
        }
    }

    @Test
    public void nextAndTheEndOfATrackFollowTheQueueAndTheRepeatMode() throws Exception {
        player.open(new long[] {quietRooms, openWindow, harborSong}, 0);
        player.play();
        // Quiet Rooms lasts 2 s, so after 2.1 s it has ended and the queue has moved to Open
        // Window, 0.1 s in and still playing.
        play(2100);
        assertEquals(openWindow, player.currentItemId());
        assertTrue(player.isPlaying());
        player.skipToNext();
        assertEquals(harborSong, player.currentItemId());

        // repeat off: the end of the queue stops on the last track
        player.skipToNext();
        assertEquals(harborSong, player.currentItemId());
        assertFalse(player.isPlaying());
        // The default passed is true, so the assertion also fails when the playing extra is
        // missing.
        assertFalse(lastBroadcast("com.valvotia.android.apps.music.playstatechanged").getBooleanExtra("playing", true));

        // repeat all: it wraps to the first track
        command(SERVICE_ACTION + "ACTION_TOGGLE_REPEAT_MODE");
        // From a fresh service the first toggle reports mode 2, where the queue wraps; the second
        // toggle below reports mode 1.
        assertEquals(2, lastBroadcast(SERVICE_ACTION + "ACTION_REPEAT_MODE_CHANGED")
                .getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_REPEAT_MODE", -1));
        player.play();
        // Harbor Song lasts 1.5 s, so at 1.6 s it has ended and playback has wrapped to Quiet
        // Rooms.
        play(1600);
        assertEquals(quietRooms, player.currentItemId());
        assertTrue(player.isPlaying());

        // repeat one: the end of the track plays it again, next goes on
        command(SERVICE_ACTION + "ACTION_TOGGLE_REPEAT_MODE");
        assertEquals(1, lastBroadcast(SERVICE_ACTION + "ACTION_REPEAT_MODE_CHANGED")
                .getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_REPEAT_MODE", -1));
        // 2.1 s covers Quiet Rooms' 2 s, so with mode 1 the same track starts again; the next
        // command still advances the queue.
        play(2100);
        assertEquals(quietRooms, player.currentItemId());
        assertTrue(player.isPlaying());
        command(COMMAND + "next");
        assertEquals(openWindow, player.currentItemId());
    }

    @Test
    public void shuffleKeepsTheTrackAndPlaysEachOtherOnceThenOffRestoresTheOrder() throws Exception {
        // Nine tracks in _ID order, opened at index 3; shuffling must keep that track current.
        long[] queue = allTracks();
        assertEquals(9, queue.length);
        player.open(queue, 3);
        command(SERVICE_ACTION + "ACTION_TOGGLE_SHUFFLE_MODE");
        assertEquals(1, lastBroadcast(SERVICE_ACTION + "ACTION_SHUFFLE_MODE_CHANGED")
                .getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE", -1));
        assertEquals(queue[3], player.currentItemId());

        Set<Long> played = new HashSet<>();
        // Eight skips cover the eight other tracks. Eight distinct ids that leave out queue[3]
        // show that each was played exactly once.
        for (int i = 1; i < queue.length; i++) {
            player.skipToNext();
            played.add(player.currentItemId());
        }
        assertEquals(8, played.size());
        assertFalse(played.contains(queue[3]));

        long current = player.currentItemId();
        // Repeat all: the shuffle may have ended on the queue's last track, whose next is the first.
        command(SERVICE_ACTION + "ACTION_TOGGLE_REPEAT_MODE");
        command(SERVICE_ACTION + "ACTION_TOGGLE_SHUFFLE_MODE");
        assertEquals(0, lastBroadcast(SERVICE_ACTION + "ACTION_SHUFFLE_MODE_CHANGED")
                .getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE", -1));
        assertEquals(current, player.currentItemId());
        // Finds the last shuffled track in the original order. With nine tracks, an index of 8
        // wraps to 0 through the modulo, which relies on the repeat mode set above.
        int at = Arrays.stream(queue).boxed().collect(Collectors.toList()).indexOf(current);
        player.skipToNext();
        assertEquals(queue[(at + 1) % queue.length], player.currentItemId());
    }

    @Test
    public void openedFilePlaysAndPreviousRestartsATrackPlayedAFewSeconds() throws Exception {
        // ACTION_OPEN carries a file URI built from the track's DATA path rather than an id. With
        // the play-immediately extra, the service is playing once the intent is delivered.
        Intent open = new Intent(app, MediaPlaybackService.class).setAction(SERVICE_ACTION + "ACTION_OPEN")
                .setDataAndType(Uri.fromFile(new File(column(paperSkies, MediaStore.Audio.Media.DATA))), "audio/wav")
                .putExtra("com.valvotia.android.apps.music.service.extra.EXTRA_PLAY_IMMEDIATELY", true);
        app.startService(open);
        host.deliverStarted();
        assertEquals(paperSkies, player.currentItemId());
        assertTrue(player.isPlaying());

        player.open(new long[] {quietRooms, paperSkies}, 1);
        // Open Window is enqueued with the value 3. The two nexts below reach it from Quiet Rooms
        // after Paper Skies, so here it ends up last.
        player.enqueue(new long[] {openWindow}, 3);
        player.play();
        // Paper Skies lasts 2.5 s, so at 2.2 s it is still playing; previous restarts it at under
        // 100 ms, and a second previous right after moves back to Quiet Rooms.
        play(2200);
        command(COMMAND + "previous");
        assertEquals(paperSkies, player.currentItemId());
        assertTrue(player.getCurrentPosition() < 100);
        command(COMMAND + "previous");
        assertEquals(quietRooms, player.currentItemId());

        command(COMMAND + "next");
        command(COMMAND + "next");
        assertEquals(openWindow, player.currentItemId());
        command(COMMAND + "togglepause");
        assertFalse(player.isPlaying());
    }

    @Test
    public void removingThePlayingTrackMovesToTheNextOne() throws Exception {
        // Open Window appears twice, at indexes 1 and 3. Removing it returns 2, and Harbor Song
        // takes the playing entry's place, keeps playing and is announced.
        player.open(new long[] {quietRooms, openWindow, harborSong, openWindow}, 1);
        player.play();
        assertEquals(2, player.removeFromQueue(openWindow));
        assertEquals(harborSong, player.currentItemId());
        assertTrue(player.isPlaying());
        assertEquals("Harbor Song", lastBroadcast("com.valvotia.android.apps.music.metachanged").getStringExtra("track"));

        player.skipToPrevious();
        assertEquals(quietRooms, player.currentItemId());
        // Removing a track that is not playing leaves the current item alone. Removing the last
        // one empties the queue, which reports -1 and stops playback.
        player.removeFromQueue(harborSong);
        assertEquals(quietRooms, player.currentItemId());
        player.removeFromQueue(quietRooms);
        assertEquals(-1, player.currentItemId());
        assertFalse(player.isPlaying());
    }
}
