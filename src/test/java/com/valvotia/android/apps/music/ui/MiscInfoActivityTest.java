/*
 * Opens the misc-info screen and clicks its rows, checking the intent each click starts: the first
 * row views the web address held in a string resource, the third a store listing. The click helper
 * takes the next started activity from the application, so each assertion sees only the intent
 * from its own click.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.welmerex.ValvoTia.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MiscInfoActivityTest {

    private static Intent click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheWebSiteAndTheApps() {
        final MiscInfoActivity activity = Robolectric.buildActivity(MiscInfoActivity.class).setup().get();
        final StickyListHeadersListView sticky = activity.findViewById(android.R.id.list);
        // Item clicks go to the ListView that the sticky-header wrapper holds, because the click
        // helper needs an AdapterView.
        final ListView list = sticky.getWrappedList();

        final Intent web = click(list, 0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.url_valvotia), web.getDataString());

        // The sibling app is not installed, so its store listing opens.
        final Intent app = click(list, 2);
        assertEquals("market://details?id=jp.welmerex.karaoke", app.getDataString());
    }
}
