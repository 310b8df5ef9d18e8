/*
 * Opens the search screen with a query and a mode, lays out the result RecyclerView so every row
 * is bound, and reads each row's label and item. One test covers the all-types search with its
 * section headers, expanding an artist and playing a track. The other covers a single-type search,
 * the empty view for no result, and a new query typed into the same screen.
 */
package com.valvotia.android.apps.music.ui

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemViewHolder
import app.album.ArtistItem
import app.album.SearchType
import app.album.TrackItem
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var host: PlaylistTestMedia

    @Before
    fun setUp() {
        host = PlaylistTestMedia()
    }

    /**
     * The cast makes putExtra take its Parcelable overload for the mode.
     */
    private fun search(query: String, mode: SearchType = SearchType.SearchAll): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java,
            Intent().putExtra("query", query).putExtra("mode", mode as Parcelable)).setup().get()

    /** The rows of the result list, laid out. */
    private fun rows(activity: SearchActivity): List<ItemViewHolder> {
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        // A tall measure and layout give every adapter position a bound view holder;
        // findViewHolderForAdapterPosition returns null for rows never laid out, and the cast
        // would then fail.
        val spec = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST)
        list.measure(spec, spec)
        list.layout(0, 0, 1000, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as ItemViewHolder }
    }

    /**
     * Headers and item rows show their text in different views, so the first of the three ids
     * present in the row gives the label; firstNotNullOf throws if none is found.
     */
    private fun ItemViewHolder.label(): String =
        listOf(R.id.title, R.id.line1, R.id.media_playlist).firstNotNullOf { itemView.findViewById<TextView>(it) }.text.toString()

    @Test
    fun searchAllShowsEachTypeBySection_artistsExpand_trackPlays() {
        val activity = search("o")
        host.waitUntil { rows(activity).size > 1 }
        val labels = rows(activity).map { it.label() }
        assertEquals(listOf("Artists", "The Harbor Lights", "Maya Stone", "Albums", "Quiet Rooms", "Tracks"), labels.take(6))
        assertEquals(listOf("Playlists", "Road Trip"), labels.takeLast(2))
        // The first six labels and the last two are checked above, so the five rows left, after
        // the Tracks header, are the matching tracks.
        assertEquals(5, labels.size - 8)

        rows(activity).first { it.label() == "Maya Stone" }.itemView.findViewById<View>(R.id.group_indicator).performClick()
        // Once expanded, Maya Stone's albums follow her at positions 3 and 4. Paper Skies, which
        // has no o and is absent from the Albums section, now shows.
        assertEquals(listOf("Maya Stone", "Paper Skies", "Quiet Rooms", "Albums"),
            rows(activity).map { it.label() }.subList(2, 6))
        assertTrue(rows(activity).first { it.label() == "Maya Stone" }.item is ArtistItem)

        val track = rows(activity).first { it.item is TrackItem && it.label() == "Harbor Song" }
        track.itemView.performClick()
        host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(host.media.trackId("Harbor Song"), MediaServiceBinder.getPlaybackControl().currentItemId())
    }

    @Test
    fun searchOneTypeIsAFlatList_noResultShowsTheEmptyView_aNewQueryReplacesIt() {
        val tracks = search("harbor", SearchType.SearchTracks)
        host.waitUntil { rows(tracks).isNotEmpty() }
        // The artist The Harbor Lights is not listed: this mode returns only the two tracks, with
        // no section header.
        assertEquals(listOf("Harbor Lights", "Harbor Song"), rows(tracks).map { it.label() })
        assertTrue(rows(tracks).all { it.item is TrackItem })

        val all = search("zzz")
        host.waitUntil { all.findViewById<View>(android.R.id.empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, all.findViewById<View>(android.R.id.list).visibility)
        // Typing into the same activity's search field runs the new query, which replaces the
        // empty view with a Playlists section.
        all.findViewById<TextView>(R.id.edit_text).text = "trip"
        host.waitUntil { rows(all).map { it.label() } == listOf("Playlists", "Road Trip") }
        assertEquals(View.GONE, all.findViewById<View>(android.R.id.empty).visibility)
    }
}
