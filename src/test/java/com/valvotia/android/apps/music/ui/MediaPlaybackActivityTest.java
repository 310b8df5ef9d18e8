/*
 * Drives MediaPlaybackActivity against a running MediaPlaybackService, MediaStoreStandIn's library
 * and a LyricsServer. It covers track display and controls, the options menu actions, lyrics
 * loading, search, requests and removal, the landscape slideshow and paged lyrics search. play()
 * binds a client activity, queues the tracks and builds the player with the Choreographer paused.
 * From then on time moves only through step(), which delivers service starts and advances the main
 * looper, and through await(), which repeats step(1) with short real sleeps until a condition
 * holds. tearDown undoes the static binder connection and the paused Choreographer, so each test
 * needs the order setUp, play, assertions, tearDown.
 */
package com.valvotia.android.apps.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.MediaItem;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.media.MediaServiceBinder;
import com.valvotia.android.apps.music.provider.MediaContract;
import com.valvotia.android.apps.music.ui.preference.track.TrackPreferenceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.sdk.SpLyricsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import player.PlaybackStatus;
import slideshow.SlideshowFragment;
import stubs.lyrics.LyricsServer;
import stubs.mediastore.MediaStoreStandIn;
import stubs.service.ServiceHost;

/** The player screen over the playback service, the MediaStore and the lyrics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackActivityTest {
    /**
     * Only the paging test uses this folder, to write its lyrics files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaStoreStandIn media;
    private ServiceHost<MediaPlaybackService> host;
    private LyricsServer server;
    /**
     * The playback control captured in play(); it stays null in tests that don't call play().
     */
    private PlaybackStatus control;
    /**
     * Token of the extra client binding made in play(); tearDown unbinds it.
     */
    private MediaServiceBinder.BindingToken launcher;
    /**
     * The player screen's controller, kept so tearDown can destroy it.
     */
    private ActivityController<MediaPlaybackActivity> player;
    private MediaPlaybackActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage permission is granted before anything is installed, in every test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media = MediaStoreStandIn.install(app);
        host = ServiceHost.install(app, MediaPlaybackService.class);
        // Each test gets a fresh lyrics server. Tests that close it reassign the field, so
        // tearDown closes the newest one.
        server = LyricsServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The binder's connections are static: none may reach the next test.
        if (player != null) {
            player.destroy();
        }
        MediaServiceBinder.unbind(launcher);
        // Restores the frame clock that play() and the cold-start test pause.
        ShadowChoreographer.setPaused(false);
        server.close();
    }

    /** Plays the tracks from the first (as a library screen does) and opens the player. */
    private void play(String... titles) {
        // A bare Activity is bound as the client so the service exists before the player opens.
        // step(0) delivers the start and runs the work already due without moving time.
        launcher = MediaServiceBinder.bind(Robolectric.buildActivity(Activity.class).setup().get(), null);
        step(0);
        control = MediaServiceBinder.getPlaybackControl();
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles map to media ids through MediaStoreStandIn. trackId throws for a title it
            // lacks, as exists() relies on.
            ids[i] = media.trackId(titles[i]);
        }
        // The queue starts at its first entry, so the player opens on titles[0].
        control.open(ids, 0);
        control.play();
        // Frames run only when the clock moves, so the lyrics view's frame loop cannot race ahead.
        ShadowChoreographer.setPaused(true);
        player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup();
        activity = player.get();
        // 20 ms of looper time lets the player's first frames and the service's replies run.
        step(20);
    }

    private void step(long millis) {
        // Each step first delivers pending service starts, then runs the main looper's tasks that
        // fall due within millis of simulated time.
        host.deliverStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 s of wall-clock time, not looper time. step(1) moves the looper 1 ms,
        // and Thread.sleep(5) gives work on other threads, such as lyrics server calls, real time
        // to finish.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step(1);
            Thread.sleep(5);
        }
        // The test fails if the condition still doesn't hold when the limit passes.
        assertTrue(done.getAsBoolean());
    }

    private boolean exists(String title) {
        try {
            // An IllegalArgumentException from trackId is read as the track being gone.
            return media.trackId(title) > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Presses a button of the dialog on top. */
    private void press(int button) {
        // A new dialog's show listener runs only after the next frame.
        step(20);
        // The screen may show either an androidx or a platform AlertDialog, so both kinds are
        // handled. The step after the click lets the click handler's work run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        step(20);
    }

    private LyricsPlaybackFragment lyrics() {
        return (LyricsPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_lyrics);
    }

    private String lyricsId() {
        // Returns null while the lyrics fragment has no current song.
        return lyrics().getCurrentSong() == null ? null : lyrics().getCurrentSong().getId();
    }

    private boolean notFoundShown() {
        return activity.findViewById(R.id.lyrics_not_found).getVisibility() == View.VISIBLE;
    }

    /** lyrics_id and lyrics_found_by of the track's track_extras row, or null without a row. */
    private String row(String title, String artist, String album) {
        try (Cursor cursor = app.getContentResolver().query(MediaContract.TrackExtrasColumns.CONTENT_URI,
                new String[] {"lyrics_id", "lyrics_found_by"}, "key=?",
                new String[] {MediaContract.TrackExtrasColumns.buildKey(title, artist, album)}, null)) {
            // The two columns are joined with a space. A null lyrics_id prints as "null" through
            // string concatenation, which is how the removal test's "null -1" arises.
            return cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getInt(1) : null;
        }
    }

    private void menu(int id) {
        // The menu item carries only its id; the 20 ms step afterwards lets the action's work run.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        step(20);
    }

    @Test
    public void showsAndFollowsThePlayingTrack() throws Exception {
        play("Paper Skies", "Northbound", "Quiet Rooms");
        assertEquals("Paper Skies", text(R.id.media_title));
        assertEquals("Maya Stone", text(R.id.media_artist));
        assertEquals("Paper Skies", text(R.id.media_album));
        assertEquals("Paper Skies", activity.getTitle());
        // While a track plays, the window keeps the screen on; the pause further down must clear
        // the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // media_next moves to Northbound and media_prev back to Paper Skies, each checked after a
        // 20 ms step.
        activity.findViewById(R.id.media_next).performClick();
        step(20);
        assertEquals("Northbound", text(R.id.media_title));
        activity.findViewById(R.id.media_prev).performClick();
        step(20);
        assertEquals("Paper Skies", text(R.id.media_title));

        SeekBar seekBar = activity.findViewById(R.id.media_progress);
        // Progress is in the bar's own units, not milliseconds: 800 must land near 2000 ms, within
        // 100. The position is checked after the listener's onStopTrackingTouch, which is called
        // by hand because setProgress alone ends no drag.
        seekBar.setProgress(800);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        step(20);
        assertEquals(2000, control.getCurrentPosition(), 100);

        // The click toggles playing to paused, so the keep-screen-on flag must be cleared.
        activity.findViewById(R.id.media_play_pause).performClick();
        step(20);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The menu button opens the overlay, and the settings and info buttons are clicked after
        // it.
        activity.findViewById(R.id.btn_menu_open_close).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_playback_overlay).getVisibility());
        activity.findViewById(R.id.btn_menu_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen gets the playing track's title as an extra.
        assertEquals("Paper Skies", settings.getStringExtra("com.valvotia.android.apps.music.extra.EXTRA_TRACK_TITLE"));
        activity.findViewById(R.id.btn_menu_info).performClick();
        step(20);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog_media_file_info").isAdded());
        // No audio effects panel is installed here, so its item is hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_audio_fx).isVisible());
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppOnAColdStartShowsItsTrack() throws Exception {
        // No screen is bound: MediaBrowseActivity starts the service and the player, then finishes.
        File file = new File("stubs/media/Music/Maya Stone/Paper Skies/02 Northbound.wav").getAbsoluteFile();
        Robolectric.buildActivity(MediaBrowseActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav")).setup();
        // step(0) delivers the service start that MediaBrowseActivity caused; the player is then
        // built from the intent it started.
        step(0);
        ShadowChoreographer.setPaused(true);
        player = Robolectric.buildActivity(MediaPlaybackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = player.get();
        step(20);
        // The player must not finish itself, even though no library screen bound the service
        // first.
        assertFalse(activity.isFinishing());
        assertEquals("Northbound", text(R.id.media_title));
    }

    @Test
    public void menuAddsToAPlaylistSetsTheRingtoneAndDeletesTheTrack() throws Exception {
        play("Quiet Rooms", "Open Window");
        menu(R.id.action_add_to_playlist);
        // The add-to-playlist dialog is found by its fragment tag; its "tracks" argument is a list
        // of MediaItem bundles.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("add_to_playlist") != null);
        // The dialog gets the playing track as a MediaItem.
        assertEquals("content:audio:track:" + media.trackId("Quiet Rooms"), MediaItem.fromBundle((Bundle) activity
                .getSupportFragmentManager().findFragmentByTag("add_to_playlist").requireArguments()
                .getParcelableArrayList("tracks").get(0)).mediaId);

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the write-settings op off, the confirmed ringtone request must open the system
        // settings screen instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(R.id.action_set_ringtone);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the menu item alone sets the ringtone, to a URI ending in a slash
        // and Quiet Rooms' id.
        menu(R.id.action_set_ringtone);
        await(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)
                .endsWith("/" + media.trackId("Quiet Rooms")));

        menu(R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // The deletion asks the user's consent (a MediaStore delete request), given here.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // approveDeleteRequest reports one track removed, and the queue then moves on to its next
        // entry, Open Window.
        assertEquals(1, media.approveDeleteRequest(activity));
        assertFalse(exists("Quiet Rooms"));
        assertEquals("Open Window", control.getTrackTitle());
    }

    @Test
    public void lyricsOfThePlayingTrackFollowThePositionAndAreSaved() throws Exception {
        play("Paper Skies", "Northbound");
        // The lyrics server matches Paper Skies to id 1001, whose lyrics have two lines.
        await(() -> "1001".equals(lyricsId()));
        SpLyricsView view = activity.findViewById(R.id.lyrics_view);
        assertEquals(2, view.getLyrics().getLineCount());
        control.seekTo(1500);
        step(250);
        assertEquals(1, view.getActiveLine());
        control.seekTo(300);
        step(250);
        assertEquals(0, view.getActiveLine());
        // The share button starts a chooser; its wrapped intent's text must contain the lyrics URL
        // formatted with the id.
        activity.findViewById(R.id.btn_menu_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .contains(app.getString(R.string.url_valvotia_lyrics, "1001")));
        // The automatic match is saved to track_extras as lyrics_id 1001 with lyrics_found_by 1.
        await(() -> "1001 1".equals(row("Paper Skies", "Maya Stone", "Paper Skies")));

        // A track the lyrics server does not know.
        activity.findViewById(R.id.media_next).performClick();
        // The server has no lyrics for Northbound, so the not-found view shows and the fragment
        // holds no song.
        await(this::notFoundShown);
        assertNull(lyricsId());
    }

    @Test
    public void aLyricsSearchListsMatchesAndTheChosenOneIsSavedAndShown() throws Exception {
        play("Northbound");
        await(this::notFoundShown);
        // button1 of the not-found panel opens the search form; title and album are cleared before
        // it is submitted.
        activity.findViewById(android.R.id.button1).performClick();
        step(20);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.lyrics_title)).setText("");
        ((EditText) form.findViewById(R.id.lyrics_album)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);

        // The form starts LyricsSearchActivity for a result. The test builds that activity from
        // the intent and later hands its result back with receiveResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        LyricsSearchActivity search = Robolectric.buildActivity(LyricsSearchActivity.class, request).setup().get();
        // The first count grows as pages load and the second is the total, as the paging test
        // shows; here both are 2, and row 1 is Quiet Rooms.
        await(() -> "2/2".equals(((TextView) search.findViewById(R.id.lyrics_search_returned_matched)).getText().toString()));
        ListView list = search.findViewById(android.R.id.list);
        assertEquals("Quiet Rooms", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lyrics_title)).getText().toString());
        shadowOf(list).performItemClick(1);
        step(20);
        // Choosing a match brings up a confirmation, accepted here before the result is delivered.
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        await(() -> "1003".equals(lyricsId()));
        // A chosen match is saved with lyrics_found_by 0, where the automatic match stored 1.
        assertEquals("1003 0", row("Northbound", "Maya Stone", "Paper Skies"));
    }

    @Test
    public void aLyricsRequestReachesTheServer() throws Exception {
        play("Northbound");
        await(this::notFoundShown);
        // button3 of the not-found panel opens the request dialog.
        activity.findViewById(android.R.id.button3).performClick();
        step(20);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> server.requests().stream().anyMatch(r -> r.path.equals("/api/InsertLyricsRequest.php")));
        // The last recorded request is taken as the one sent; its parameters carry the track title
        // and lyricsType 2.
        LyricsServer.Request sent = server.requests().get(server.requests().size() - 1);
        assertEquals("Northbound", sent.params.get("key_title"));
        assertEquals("2", sent.params.get("lyricsType"));
    }

    @Test
    public void removingTheLyricsClearsTheTracksRow() throws Exception {
        play("Paper Skies");
        // The row must hold the automatic match before it is removed.
        await(() -> "1001 1".equals(row("Paper Skies", "Maya Stone", "Paper Skies")));
        activity.findViewById(R.id.lyrics_search_result_panel_remove).performClick();
        step(20);
        press(DialogInterface.BUTTON_POSITIVE);
        // After removal the row still exists but reads "null -1", so the check is on cleared
        // columns, not on a deleted row.
        await(() -> "null -1".equals(row("Paper Skies", "Maya Stone", "Paper Skies")));
    }

    @Test
    public void aFailedLyricsRequestShowsWhyAndRetryRepeatsIt() throws Exception {
        // The server is closed before play() so the first lyrics load fails.
        server.close();
        // Retrieve mode 2 pauses the track while its lyrics load; a failed load lets it play on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lyrics_retrive", "2").commit();
        play("Paper Skies");
        TextView message = activity.findViewById(R.id.lyrics_error_message);
        await(() -> activity.findViewById(R.id.lyrics_retry).isShown());
        // The error text must equal the network-error string formatted with 65537.
        assertEquals(app.getString(R.string.message_lyrics_error_network, 65537), message.getText().toString());
        assertTrue(control.isPlaying());

        // A new server is started and stored in the field so tearDown closes it; retry then loads
        // the lyrics.
        server = LyricsServer.start();
        activity.findViewById(R.id.lyrics_retry).performClick();
        await(() -> "1001".equals(lyricsId()));
        assertTrue(activity.findViewById(R.id.lyrics_view).isShown());
    }

    @Test
    public void theSlideshowShowsInLandscapeAndTheScreenStaysOnOnlyAsSet() throws Exception {
        // Wakelock setting 0 must leave the screen-on flag clear even while a track plays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lyrics_wakelock", "0").commit();
        // The landscape qualifier is set before play() builds the player, so the player starts in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        play("Paper Skies");
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_slideshow) instanceof SlideshowFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.media_artwork_large).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Turned off, the slideshow gives way to the large artwork.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("slideshow", false).commit();
        // The running screen must react to the preference change, since nothing in the test
        // recreates the activity.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_slideshow) == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_artwork_large).getVisibility());
    }

    @Test
    public void searchResultsArePagedByFifty() throws Exception {
        // The default server is replaced by one that serves the 51 files written below.
        server.close();
        for (int i = 0; i < 51; i++) {
            // Files 2000.txt to 2050.txt each hold a header of title, artist, duration and
            // lyricsType, then a blank line and the text.
            Files.write(folder.newFile((2000 + i) + ".txt").toPath(), ("title: Song " + i
                    + "\nartist: Many Songs\nduration: 1000\nlyricsType: 1\n\nla la").getBytes(StandardCharsets.UTF_8));
        }
        server = LyricsServer.start(folder.getRoot());
        Bundle parameters = new Bundle();
        parameters.putString("key_artist", "Many Songs");
        // The search starts with only key_artist in its parameter bundle.
        LyricsSearchActivity search = Robolectric.buildActivity(LyricsSearchActivity.class, new Intent()
                .putExtra("com.valvotia.android.apps.music.extra.EXTRA_LYRICS_PARAMETERS", parameters)).setup().get();
        TextView matched = search.findViewById(R.id.lyrics_search_returned_matched);
        // The first page returns 50 of the 51 matches.
        await(() -> "50/51".equals(matched.getText().toString()));

        // Scrolling near the end of the list asks for the next page, from where the first ended.
        ListView list = search.findViewById(android.R.id.list);
        ((AbsListView.OnScrollListener) search.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .onScroll(list, 40, 10, list.getAdapter().getCount());
        // onScroll with first item 40 and 10 visible reaches 50, the adapter's count. That loads
        // the next page with the last match, and the second request carries index 50.
        await(() -> "51/51".equals(matched.getText().toString()));
        assertEquals("50", server.requests().get(1).params.get("index"));
    }
}
