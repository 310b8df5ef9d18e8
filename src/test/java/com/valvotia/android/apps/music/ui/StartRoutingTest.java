/*
 * Starts activities and checks where launching leads: the splash screen forwards to
 * MediaBrowseActivity, which starts an ACTION_PICK intent that the manifest's filters resolve to a
 * tab. A fresh run lands on the artists tab, and after the misc-info screen has been opened, the
 * same browse intent resolves to it.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    /**
     * setup() takes the activity through create, start and resume; the returned intent is the next
     * one the application recorded as started, and reading it removes it.
     */
    private static Intent launch(Class<? extends Activity> activity, Intent intent) {
        Robolectric.buildActivity(activity, intent).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns the name of the activity the package manager picks for an implicit intent.
     */
    private static String resolve(Intent intent) {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return pm.resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void launcherOpensTheLastOpenedTab() {
        final Intent browse = launch(SplashActivity.class, new Intent());
        assertEquals(MediaBrowseActivity.class.getName(), browse.getComponent().getClassName());

        // A new user gets tab 0: the artists, picked through the manifest's filters.
        Intent tab = launch(MediaBrowseActivity.class, browse);
        assertEquals(Intent.ACTION_PICK, tab.getAction());
        assertEquals("com.valvotia.android.apps.music.ui.ArtistsActivity", resolve(tab));

        // Opening the misc-info tab records it as the last one; the next start goes there.
        launch(MiscInfoActivity.class, new Intent());
        tab = launch(MediaBrowseActivity.class, browse);
        assertEquals(MiscInfoActivity.class.getName(), resolve(tab));
    }
}
