/*
 * Checks which analytics event a share produces once the user picks a target. share() builds the
 * callback PendingIntent through IntentSenderReceiver.createShareIntent, with the log-share
 * action, track name and song id as extras. choose() fires that callback as the chooser would,
 * with EXTRA_CHOSEN_COMPONENT filled in, and idles the main looper so the receiver logs before the
 * next share. events() reads back every message logged under the FirebaseAnalytics tag.
 */
package com.valvotia.android.apps.music.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IntentSenderReceiverTest {

    private static List<String> events() {
        // Messages come back in the order they were logged, so the list below also checks the
        // order of the shares.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The callback MediaPlaybackActivity.shareTrack hands to the chooser. */
    private static PendingIntent share(String trackName, String songId) {
        // A null song id is passed through as it is, and the log shows it as item_id=null.
        Bundle extras = new Bundle();
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ACTION", "com.valvotia.android.player.CONTENT_ACTION_LOG_SHARE");
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_NAME", trackName);
        extras.putString("com.valvotia.android.player.EXTRA_CONTENT_ID", songId);
        return IntentSenderReceiver.createShareIntent(RuntimeEnvironment.getApplication(), extras);
    }

    /** The chooser sends the callback back with the picked target filled in. */
    private static void choose(PendingIntent callback, String packageName, String className) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent given to sendIntent is filled into the PendingIntent's own intent, so the
        // receiver sees both the share extras and the chosen component.
        callback.getIntentSender().sendIntent(app, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(packageName, className)), null, null);
        // Delivery runs on the main looper; without idling here, the event would not be logged
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenShareTargetIsLoggedAsAShareEventOfTheSharedTrack() throws Exception {
        choose(share("Harbor Song", "1234"), "com.facebook.orca", "com.facebook.orca.ShareActivity");
        // a later share carries its own track; the clipboard of the docs app counts as a copy
        choose(share("Open Window", null), "com.google.android.apps.docs", "com.google.android.apps.docs.ClipboardActivity");
        // an unknown target is named by its package
        choose(share("Open Window", null), "org.example.notes", "org.example.notes.Share");
        // Each event reports content_type=text, and its method comes from the chosen component. A
        // known package maps to a name, the docs clipboard maps to copy, and an unknown package is
        // used as given.
        assertEquals(List.of(
                "event share {content_type=text, item_id=1234, item_name=Harbor Song, method=facebook_messenger}",
                "event share {content_type=text, item_id=null, item_name=Open Window, method=copy}",
                "event share {content_type=text, item_id=null, item_name=Open Window, method=org.example.notes}"), events());
    }
}
