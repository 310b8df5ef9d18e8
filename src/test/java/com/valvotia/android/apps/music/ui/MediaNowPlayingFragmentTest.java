/*
 * Checks the now-playing bar that a library screen hosts. It stays hidden while the service has
 * nothing to play, shows title, artist and album once a track plays, and a click on it starts
 * MediaPlaybackActivity. MediaStoreStandIn supplies track ids, ServiceHost runs
 * MediaPlaybackService, and the test drives MediaServiceBinder's playback control directly.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.MediaServiceBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.welmerex.ValvoTia.R;
import stubs.mediastore.MediaStoreStandIn;
import stubs.service.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class MediaNowPlayingFragmentTest {

    private static String text(View bar, int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    @Test
    public void theBarShowsThePlayingTrackOnlyWhileMediaIsActiveAndATapOpensThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn media = MediaStoreStandIn.install(app);
        ServiceHost<MediaPlaybackService> host = ServiceHost.install(app, MediaPlaybackService.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // a library screen binds the service, which answers with its (empty) state
        TracksActivity activity = Robolectric.buildActivity(TracksActivity.class).setup().get();
        // The main looper is drained both before and after the service start is delivered. The
        // activity's setup work runs first, and the service's reply reaches the bar before its
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = activity.findViewById(R.id.fragment_now_playing);
        assertEquals(View.GONE, bar.getVisibility());

        // A one-track queue starting at index 0; the bar must become visible only after play() and
        // a looper drain.
        MediaServiceBinder.getPlaybackControl().open(new long[] {media.trackId("Harbor Song")}, 0);
        MediaServiceBinder.getPlaybackControl().play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Harbor Song", text(bar, R.id.media_title));
        assertEquals("The Harbor Lights", text(bar, R.id.media_artist));
        assertEquals("Quiet Rooms", text(bar, R.id.media_album));

        // The whole bar is the click target.
        bar.performClick();
        assertEquals("com.valvotia.android.apps.music.ui.MediaPlaybackActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
