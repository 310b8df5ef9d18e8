/*
 * Tests the context-menu actions on the library screens that change system state. Setting a
 * ringtone depends on the write-settings app op. Deleting an artist's or an album's tracks goes
 * through a MediaStore delete request that the user must approve. choose() feeds a menu item
 * carrying a row's menu info into onContextItemSelected, confirm() accepts the dialog that
 * follows, and tracks() counts the tracks left for an artist through the ContentResolver.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import app.album.LibraryHost;
import jp.welmerex.ValvoTia.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The item actions that change the system: set as ringtone, delete. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActionsTest {

    /** Chooses the context menu item itemId for the row given by menuInfo. */
    private static void choose(Activity activity, int itemId, ContextMenu.ContextMenuInfo menuInfo) {
        // RoboMenuItem is subclassed only to return menuInfo, so the activity sees the same row
        // info a long press on that row would supply.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return menuInfo;
            }
        });
    }

    /**
     * Clicks the positive button of the latest dialog, then drains the main looper so the work
     * posted by the click has run before the caller checks any results.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's switch on the system's write-settings screen. */
    private static void allowWriteSettings(Activity activity, int mode) {
        // The mode is set for this process's uid and the app's package, so it applies to the app
        // under test. MODE_ERRORED plays a switch that is off, MODE_ALLOWED one that is on.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceWritingSettingsIsAllowed() {
        final LibraryHost host = new LibraryHost();
        final TracksActivity activity = Robolectric.buildActivity(TracksActivity.class).setup().get();
        final StickyListHeadersListView sticky = activity.findViewById(android.R.id.list);
        // There are eight tracks in all, four by Maya Stone and four by The Harbor Lights, as the
        // delete test counts; row 2 is Lanterns.
        host.await(() -> sticky.getAdapter().getCount() == 8);
        final View row = sticky.getWrappedList().getChildAt(2);
        // Both attempts reuse this menu info, so each request targets row 2.
        final AdapterView.AdapterContextMenuInfo lanterns = new AdapterView.AdapterContextMenuInfo(row, 2, 0);

        // Not allowed yet: the request leads to the system's write-settings screen.
        allowWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        choose(activity, R.id.action_set_ringtone, lanterns);
        confirm();
        final Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
        // While the op is errored no ringtone is written; the request only opens the settings
        // screen.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // Once the op is allowed, the action is chosen again with no confirm() call, and the
        // ringtone is still set. Its value is EXTERNAL_CONTENT_URI, a slash, then Lanterns' id.
        allowWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        choose(activity, R.id.action_set_ringtone, lanterns);
        host.await(() -> Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE) != null);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + host.media.trackId("Lanterns"),
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void deletingAnArtistAsksTheUserAndThenRemovesItsTracks() {
        final LibraryHost host = new LibraryHost();
        final ArtistsActivity activity = Robolectric.buildActivity(ArtistsActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(android.R.id.list);
        host.await(() -> list.getExpandableListAdapter().getGroupCount() == 2);

        // A packed group position with no child selects the whole group 0, Maya Stone.
        final long mayaStone = ExpandableListView.getPackedPositionForGroup(0);
        choose(activity, R.id.action_delete,
                new ExpandableListView.ExpandableListContextMenuInfo(list.getChildAt(0), mayaStone, 0));
        confirm();
        // The files aren't the app's: MediaStore asks the user, who allows it.
        host.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // There are still four tracks after the request is sent, so nothing is removed until it is
        // approved.
        assertEquals(4, tracks(activity, "Maya Stone"));
        // Approval removes all four Maya Stone tracks and leaves the four by The Harbor Lights.
        assertEquals(4, host.media.approveDeleteRequest(activity));
        assertEquals(0, tracks(activity, "Maya Stone"));
        assertEquals(4, tracks(activity, "The Harbor Lights"));
    }

    @Test
    public void deletingAnAlbumRemovesOnlyItsTracks() {
        final LibraryHost host = new LibraryHost();
        final AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        final StickyListHeadersListView sticky = activity.findViewById(android.R.id.list);
        host.await(() -> sticky.getAdapter().getCount() == 3);

        // Evening Tide, Paper Skies, Quiet Rooms (one of its tracks by The Harbor Lights)
        choose(activity, R.id.action_delete,
                new AdapterView.AdapterContextMenuInfo(sticky.getWrappedList().getChildAt(2), 2, 0));
        confirm();
        host.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Quiet Rooms has three tracks, two by Maya Stone and one by The Harbor Lights. From four
        // each, the counts drop to 2 and 3.
        assertEquals(3, host.media.approveDeleteRequest(activity));
        assertEquals(2, tracks(activity, "Maya Stone"));
        assertEquals(3, tracks(activity, "The Harbor Lights"));
    }

    /**
     * Counts the external audio rows whose ARTIST column equals artist, which is bound as a
     * selection argument; try-with-resources closes the cursor.
     */
    private static int tracks(Activity activity, String artist) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.ARTIST + "=?", new String[] {artist}, null)) {
            return cursor.getCount();
        }
    }
}
