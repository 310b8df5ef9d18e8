/*
 * Places the home-screen widget through Robolectric's AppWidgetManager shadow and checks that its
 * views follow the playback service. It reads the title, the artist and the play-button image
 * after opening, skipping and pausing, and checks which activity a tap on the widget opens.
 * Playback is started through IMediaPlaybackService, taken from the service's own onBind result.
 * After that the widget's next, play and previous buttons are clicked, and each click is followed
 * by deliverStarted and a drained main looper before the views are read.
 */
package com.valvotia.android.apps.music.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.IMediaPlaybackService;
import com.valvotia.android.apps.music.ui.MediaBrowseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.welmerex.ValvoTia.R;
import stubs.mediastore.MediaStoreStandIn;
import stubs.receiver.ManifestReceivers;
import stubs.service.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class MediaAppWidgetProviderTest {

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so the button state is
     * compared by resource rather than by pixels.
     */
    private static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the widget's album_appwidget view and returns the class name of the activity that
     * click started.
     */
    private static String tap(Application app, View widget) {
        widget.findViewById(R.id.album_appwidget).performClick();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theWidgetFollowsTheServiceAndItsButtonsSendTheServiceCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn media = MediaStoreStandIn.install(app);
        ServiceHost<MediaPlaybackService> host = ServiceHost.install(app, MediaPlaybackService.class);
        IMediaPlaybackService player = IMediaPlaybackService.MediaPlaybackStub.asInterface(host.service().onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ManifestReceivers.renew(app);

        // placed on the home screen: nothing plays yet
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // getViewFor returns the view the provider's remote views are applied to; later updates
        // show up in this same object, which the helpers read.
        View widget = widgets.getViewFor(widgets.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget));
        shadowOf(Looper.getMainLooper()).idle();
        // Before anything plays, the artist line carries the initial text and the title is hidden,
        // not just empty.
        assertEquals(app.getString(R.string.widget_initial_text), text(widget, R.id.artist));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.title).getVisibility());

        player.open(new long[] {media.trackId("Quiet Rooms"), media.trackId("Open Window")}, 0);
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Rooms", text(widget, R.id.title));
        assertEquals("Maya Stone", text(widget, R.id.artist));
        assertEquals(R.drawable.appwidget_btn_pause, image(widget, R.id.control_play));
        // a tap opens the player while playing, the library otherwise
        assertEquals("com.valvotia.android.apps.music.ui.MediaPlaybackActivity", tap(app, widget));

        widget.findViewById(R.id.control_next).performClick();
        // The button click leads to a service start, which deliverStarted hands to the service;
        // idling then runs the widget update before the title is read.
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open Window", text(widget, R.id.title));

        widget.findViewById(R.id.control_play).performClick();
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        // Once playback is toggled off, the control shows the play image and a tap opens
        // MediaBrowseActivity instead of the player.
        assertEquals(R.drawable.appwidget_btn_play, image(widget, R.id.control_play));
        assertEquals(MediaBrowseActivity.class.getName(), tap(app, widget));

        widget.findViewById(R.id.control_prev).performClick();
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Rooms", text(widget, R.id.title));
    }
}
