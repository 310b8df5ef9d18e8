/*
 * Starts MediaBrowseActivity with different launch intents and checks the playback state and the
 * screen it opens next. setUp installs MediaStoreStandIn and a ServiceHost for
 * MediaPlaybackService, and keeps the service's binder as an IMediaPlaybackService so each test
 * reads playback state directly. launch() builds the activity, delivers the service starts it
 * caused, drains the main looper and returns the next started activity.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.IMediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.mediastore.MediaStoreStandIn;
import stubs.service.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowseActivityTest {
    /**
     * The player is compared by class name string, against the started intent's component class
     * name.
     */
    private static final String PLAYER = "com.valvotia.android.apps.music.ui.MediaPlaybackActivity";

    private Application app;
    private MediaStoreStandIn media;
    private ServiceHost<MediaPlaybackService> host;
    private IMediaPlaybackService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = MediaStoreStandIn.install(app);
        host = ServiceHost.install(app, MediaPlaybackService.class);
        // The binder from onBind(null) is wrapped through asInterface, giving the same interface a
        // bound client would use.
        player = IMediaPlaybackService.MediaPlaybackStub.asInterface(host.service().onBind(null));
    }

    /** Starts MediaBrowseActivity and runs the service commands it sent; returns the screen it opened. */
    private Intent launch(Intent intent) {
        Robolectric.buildActivity(MediaBrowseActivity.class, intent).setup();
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so each launch returns the screen
        // that launch opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppPlaysAtOnceAndShowsThePlayer() throws Exception {
        File file = new File("stubs/media/Music/Maya Stone/Paper Skies/02 Northbound.wav").getAbsoluteFile();
        // An ACTION_VIEW with a file Uri and an audio MIME type; the file is Northbound, so the
        // service must hold its id and be playing.
        Intent next = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav"));

        assertEquals(PLAYER, next.getComponent().getClassName());
        assertEquals(media.trackId("Northbound"), player.currentItemId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void autoshuffleShufflesTheLibraryAndPlayOpensThePlayer() throws Exception {
        Intent next = launch(new Intent().putExtra("autoshuffle", true));
        // the library plays in auto-shuffle mode (2) while the last tab opens
        assertTrue(player.isPlaying());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // filter keeps the shuffle-mode broadcasts and reduce keeps only the last one, so the
        // check is on the final mode; get() throws if no such broadcast was sent.
        assertEquals(2, sent.stream().filter(i -> i.getAction().endsWith("ACTION_SHUFFLE_MODE_CHANGED"))
                .reduce((a, b) -> b).get().getIntExtra("com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE", -1));
        assertEquals(Intent.ACTION_PICK, next.getAction());

        // A second launch with the play extra opens the player instead.
        assertEquals(PLAYER, launch(new Intent().putExtra("play", true)).getComponent().getClassName());
    }
}
