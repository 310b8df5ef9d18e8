/*
 * Builds the artists screen and works its tab menu. Tab 0 is selected and tab 5 is disabled while
 * nothing plays. Clicking the selected tab starts nothing, and clicking tab 2 starts a pick intent
 * that resolves to the tracks screen while the artists screen finishes.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.album.LibraryHost;
import com.valvotia.android.apps.music.widget.TabMenu;
import jp.welmerex.ValvoTia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabMenuTest {

    @Test
    public void aTabOpensItsScreenInPlaceOfTheCurrentOne() {
        final LibraryHost host = new LibraryHost();
        final ArtistsActivity activity = Robolectric.buildActivity(ArtistsActivity.class).setup().get();
        final TabMenu tabs = activity.findViewById(R.id.tab_menu);
        assertTrue(tabs.getTabView(0).isSelected());
        // Nothing is playing: no player to open.
        assertFalse(tabs.getTabView(5).isEnabled());

        tabs.getTabView(0).performClick();
        // The tab already shown gives no intent, so the screen stays as it is.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tabs.getTabView(2).performClick();
        final Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(TracksActivity.class.getName(),
                host.app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        // The artists screen finishes as the new one starts, so a tab swaps screens instead of
        // stacking them.
        assertTrue(activity.isFinishing());
    }
}
