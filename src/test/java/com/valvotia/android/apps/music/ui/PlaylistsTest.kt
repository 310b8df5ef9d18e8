package com.valvotia.android.apps.music.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.media3.common.MediaItem
import app.album.PlaylistTracksAdapter
import com.google.android.material.textfield.TextInputLayout
import com.mobeta.android.dslv.DragSortListView
import com.valvotia.android.apps.music.media.MediaServiceBinder
import com.valvotia.android.apps.music.ui.PlaylistTestMedia.Companion.menuItem
import jp.welmerex.ValvoTia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    private lateinit var host: PlaylistTestMedia

    @Before
    fun setUp() {
        host = PlaylistTestMedia()
    }

    /**
     * Builds and resumes the playlists tab; its rows load asynchronously, so callers wait on the
     * list's count before reading it.
     */
    private fun playlistsTab(): Pair<PlaylistsActivity, ListView> {
        val activity = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        return activity to activity.findViewById(android.R.id.list)
    }

    /**
     * Clicks a dialog button, then calls waitUntil with a condition that already holds, so the
     * host's await runs once before the caller's next step.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        host.waitUntil { true }
    }

    /**
     * The dialog appears as a fragment under the given tag, so this waits until the fragment
     * manager finds it; requireDialog would throw if the fragment had no dialog.
     */
    private fun nameDialog(activity: PlaylistsActivity, tag: String): AlertDialog {
        host.waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog() as AlertDialog
    }

    /** Types a name and waits for its check; returns the error shown. */
    private fun AlertDialog.typeName(name: String): CharSequence? {
        host.waitUntil { getButton(DialogInterface.BUTTON_POSITIVE).isEnabled }
        findViewById<EditText>(R.id.edit_text)!!.setText(name)
        // The wait ends once the positive button is enabled. The empty and duplicate cases below
        // show that this also happens when the check finds an error, so the layout's error is null
        // only for an accepted name.
        host.waitUntil { getButton(DialogInterface.BUTTON_POSITIVE).isEnabled }
        return findViewById<TextInputLayout>(R.id.edit_text_layout)!!.error
    }

    @Test
    fun playlistsTabListsPlaylistsAndRecentlyAdded_opensPlaysRenamesDeletes() {
        host.createPlaylist("Evening Mix", "Lanterns")
        val (activity, list) = playlistsTab()
        // With Evening Mix added there are three rows: row 0 opens the recently added tracks, and
        // rows 1 and 2 are the playlists sorted by name.
        host.waitUntil { list.count == 3 }
        assertEquals(listOf("Evening Mix", "Road Trip"),
            (1..2).map { (list.adapter.getItem(it) as MediaItem).mediaMetadata.title.toString() })

        // Position 0 is the recently-added row, which starts its own screen rather than a
        // playlist.
        activity.onItemClick(list, View(activity), 0, 0)
        assertEquals("com.valvotia.android.apps.music.ui.RecentlyAddedTracksActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)

        // menuItem supplies an AdapterContextMenuInfo whose position picks the row, here 1,
        // Evening Mix; the rename dialog opens prefilled with that name.
        activity.onContextItemSelected(menuItem(R.id.action_rename_playlist, 1))
        assertEquals("Evening Mix", nameDialog(activity, "rename_playlist").findViewById<EditText>(R.id.edit_text)!!.text.toString())

        activity.onItemClick(list, View(activity), 2, 0)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PlaylistTracksActivity::class.java.name, open.component!!.className)
        assertEquals("Road Trip", MediaItem.fromBundle(open.getBundleExtra("playlist")!!).mediaMetadata.title.toString())

        // Evening Mix's only member is Lanterns, so playing it makes Lanterns the current item;
        // the wait on a started activity lets the play request finish first.
        activity.onContextItemSelected(menuItem(R.id.action_play_playlist, 1))
        host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(host.media.trackId("Lanterns"), MediaServiceBinder.getPlaybackControl().currentItemId())

        // Delete first asks for confirmation; after the positive button the store keeps only Road
        // Trip, and the tab drops to two rows, the recently-added row plus Road Trip.
        activity.onContextItemSelected(menuItem(R.id.action_delete_playlist, 1))
        (ShadowDialog.getLatestDialog() as AlertDialog).press(DialogInterface.BUTTON_POSITIVE)
        host.waitUntil { host.playlistNames() == listOf("Road Trip") && list.count == 2 }
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "Playlist deleted" }
    }

    @Test
    fun playlistOfAnotherApp_renameLeavesItWithTheNote_deleteAsksTheUser() {
        val (activity, list) = playlistsTab()
        host.waitUntil { list.count == 2 }

        activity.onContextItemSelected(menuItem(R.id.action_rename_playlist, 1))
        val rename = nameDialog(activity, "rename_playlist")
        rename.typeName("Long Drive")
        rename.press(DialogInterface.BUTTON_POSITIVE)
        host.waitUntil { !rename.isShowing }
        // Renaming Road Trip ends with the toast from this string resource while the store keeps
        // the old name, so the dialog closing does not mean the row changed.
        assertEquals(activity.getString(R.string.message_media_playlist_renamed_api_30), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Road Trip"), host.playlistNames())

        activity.onContextItemSelected(menuItem(R.id.action_delete_playlist, 1))
        (ShadowDialog.getLatestDialog() as AlertDialog).press(DialogInterface.BUTTON_POSITIVE)
        host.waitUntil { shadowOf(activity).lastIntentSenderRequest != null }
        assertEquals(listOf("Road Trip"), host.playlistNames())
        assertEquals(1, host.media.approveDeleteRequest(activity))
        assertEquals(emptyList<String>(), host.playlistNames())
    }

    @Test
    fun playlistTracks_dragSavesTheMove_removeAndPlay() {
        val activity = Robolectric.buildActivity(PlaylistTracksActivity::class.java,
            Intent().putExtra("playlist", host.playlist("Road Trip").toBundle())).setup().get()
        val list = activity.findViewById<DragSortListView>(android.R.id.list)
        host.waitUntil { list.count == 3 }

        (list.inputAdapter as PlaylistTracksAdapter).drop(1, 2)
        // drop(1, 2) moves the row at index 1 to index 2, so Northbound, Harbor Lights, Open
        // Window becomes Northbound, Open Window, Harbor Lights, and the new play order is written
        // to the store.
        host.waitUntil { host.members("Road Trip") == listOf("Northbound", "Open Window", "Harbor Lights") }

        activity.onContextItemSelected(menuItem(R.id.action_remove_from_playlist, 0))
        host.waitUntil { host.members("Road Trip") == listOf("Open Window", "Harbor Lights") && list.count == 2 }

        // After the removal, position 1 is Harbor Lights; clicking it plays that track and opens
        // the playback screen.
        activity.onItemClick(list, View(activity), 1, 0)
        host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(MediaServiceBinder.getPlaybackControl().isPlaying)
        assertEquals(host.media.trackId("Harbor Lights"), MediaServiceBinder.getPlaybackControl().currentItemId())
        assertEquals("com.valvotia.android.apps.music.ui.MediaPlaybackActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun reorderMovesTheFirstMemberToTheEndAndTheLastToTheFront() {
        val activity = Robolectric.buildActivity(PlaylistTracksActivity::class.java,
            Intent().putExtra("playlist", host.playlist("Road Trip").toBundle())).setup().get()
        val list = activity.findViewById<DragSortListView>(android.R.id.list)
        host.waitUntil { list.count == 3 }
        val adapter = list.inputAdapter as PlaylistTracksAdapter

        // Moving index 0 to index 2 takes Northbound from the front to the end: Harbor Lights,
        // Open Window, Northbound.
        adapter.drop(0, 2)
        host.waitUntil { host.members("Road Trip") == listOf("Harbor Lights", "Open Window", "Northbound") }
        // Moving index 2 back to index 0 returns Northbound to the front and shifts the other two
        // down: Northbound, Harbor Lights, Open Window.
        adapter.drop(2, 0)
        host.waitUntil { host.members("Road Trip") == listOf("Northbound", "Harbor Lights", "Open Window") }
    }
    /** The add-to-playlist dialog for the items, on the playlists tab. */
    private fun addToPlaylist(dialog: AddToPlaylistDialogFragment): Pair<PlaylistsActivity, ListView> {
        // The playlists tab only hosts the dialog; the returned list is the AlertDialog's own item
        // list, whose rows load asynchronously.
        val activity = playlistsTab().first
        dialog.show(activity.supportFragmentManager, "add_to_playlist")
        host.waitUntil { dialog.dialog?.isShowing == true }
        return activity to (dialog.requireDialog() as AlertDialog).listView
    }

    @Test
    fun addToPlaylistListsOwnPlaylists_addsTracks_queues_andCreatesOne() {
        host.createPlaylist("Evening Mix", "Lanterns")
        val tracks = MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion, listOf(host.track("Quiet Rooms")))
        var (activity, list) = addToPlaylist(tracks)
        // "Road Trip" belongs to no app, so only the queue row and this app's playlist are offered.
        host.waitUntil { list.count == 2 }
        // Row 1 is Evening Mix; clicking it appends Quiet Rooms after its existing member
        // Lanterns, and the toast counts one track.
        tracks.onItemClick(list, View(activity), 1, 0)
        host.waitUntil { host.members("Evening Mix") == listOf("Lanterns", "Quiet Rooms") }
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "1 track added" }

        val albums = MediaArgumentsKt.newAlbumsFragment(AddToPlaylistDialogFragment.Companion,
            listOf(host.album("Paper Skies")))
        list = addToPlaylist(albums).second
        host.waitUntil { list.count == 2 }
        // Row 0 is the queue row, so the album's tracks go to playback rather than a playlist. The
        // wait is on the playback control having a current item other than -1, and the toast
        // counts the album's two tracks.
        albums.onItemClick(list, View(activity), 0, 0)
        host.waitUntil { MediaServiceBinder.getPlaybackControl().currentItemId() != -1L }
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "2 tracks added" }

        val create = MediaArgumentsKt.newAlbumsFragment(AddToPlaylistDialogFragment.Companion,
            listOf(host.album("Paper Skies")))
        activity = addToPlaylist(create).first
        (create.requireDialog() as AlertDialog).press(DialogInterface.BUTTON_POSITIVE)
        val edit = nameDialog(activity, "create_playlist")
        host.waitUntil { edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled }
        assertEquals("Playlist 1", edit.findViewById<EditText>(R.id.edit_text)!!.text.toString())
        edit.press(DialogInterface.BUTTON_POSITIVE)
        host.waitUntil { "Playlist 1" in host.playlistNames() }
        host.waitUntil { host.members("Playlist 1") == listOf("Paper Skies", "Northbound") }
    }

    @Test
    fun addingATrackAlreadyInThePlaylistAddsItAgain() {
        host.createPlaylist("Evening Mix", "Lanterns")
        val dialog = MediaArgumentsKt.newTracksFragment(AddToPlaylistDialogFragment.Companion,
            listOf(host.track("Lanterns")))
        val (activity, list) = addToPlaylist(dialog)
        host.waitUntil { list.count == 2 }
        // Membership is not checked before adding, so clicking Evening Mix appends a second
        // Lanterns.
        dialog.onItemClick(list, View(activity), 1, 0)
        host.waitUntil { host.members("Evening Mix") == listOf("Lanterns", "Lanterns") }
    }

    @Test
    fun renameDialogChecksTheNameThenRenames() {
        host.createPlaylist("Evening Mix")
        val (activity, list) = playlistsTab()
        host.waitUntil { list.count == 3 }
        PlaylistFragmentKt.newInstance(PlaylistRenameDialog.Companion, host.playlist("Evening Mix")).show(activity.supportFragmentManager, "rename")
        val dialog = nameDialog(activity, "rename")

        assertEquals(activity.getString(R.string.message_media_playlist_edit_duplicated), dialog.typeName("Road Trip"))
        dialog.typeName("Night Mix")
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // The names come back sorted by name, so Night Mix lands before Road Trip.
        host.waitUntil { host.playlistNames() == listOf("Night Mix", "Road Trip") }
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "Playlist renamed" }
    }

    @Test
    fun nameCheck_emptyDuplicatedGood() {
        val (activity, list) = playlistsTab()
        host.waitUntil { list.count == 2 }
        MediaMappedArgumentsKt.newTracksFragment(MediaPlaylistEditDialog.Companion, emptyList()).show(activity.supportFragmentManager, "create")
        val create = nameDialog(activity, "create")
        // Two spaces count as an empty name. The surrounding spaces of " Road Trip " are ignored
        // when comparing, so it matches the existing playlist, while Road Trip 2 gets no error.
        assertEquals(activity.getString(R.string.message_media_playlist_edit_empty), create.typeName("  "))
        assertEquals(activity.getString(R.string.message_media_playlist_edit_duplicated), create.typeName(" Road Trip "))
        assertNull(create.typeName("Road Trip 2"))

        // In the rename dialog the playlist's own name is good.
        PlaylistFragmentKt.newInstance(PlaylistRenameDialog.Companion, host.playlist("Road Trip")).show(activity.supportFragmentManager, "rename")
        val rename = nameDialog(activity, "rename")
        assertNull(rename.typeName("Road Trip"))
        assertEquals(activity.getString(R.string.message_media_playlist_edit_empty), rename.typeName(""))
    }
}
