/*
 * Sends LyricsClient requests to a local LyricsServer that is started before each test and closed
 * after it. Each test checks the callback outcome and the requests the server recorded. run()
 * executes a request and collects every outcome (a result, each error kind, cancel, or "no result"
 * for null) in one reference. It then spins the main looper until that reference is set, so each
 * test casts to the type it expects. The error test restarts the server on another lyrics folder
 * or closes it to produce each failure.
 */
package lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpError;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.lyrics.LyricsServer;

/** The request path: LyricsClient -> SDK -> lyrics web API stand-in, and back. */
@RunWith(RobolectricTestRunner.class)
public class LyricsClientTest {
    /**
     * A fresh folder for each test, removed afterwards; the error test writes its lyrics file
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LyricsServer server;

    @Before
    public void startServer() throws Exception {
        server = LyricsServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void lyricsOfTheTrackReachTheView() throws Exception {
        SpLyricsView view = new SpLyricsView(RuntimeEnvironment.getApplication(), null);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Every parameter is passed as a string, the duration too.
        Bundle params = track("Paper Skies", "Maya Stone", "Paper Skies", "2500");
        // Type "3" asks for the format the view reports below as LyricsFormat.WSY.
        params.putString("lyricsType", "3");

        // With a view set, the lyrics are loaded into the view as well as being returned as the
        // song list.
        SongList songs = (SongList) run(new LyricsClient(RuntimeEnvironment.getApplication(), RequestType.LYRICS)
                .setLyricsView(view), params);

        assertEquals("1001", songs.get(0).getId());
        assertEquals(LyricsFormat.WSY, view.getLyricsType());
        assertEquals(2, view.getLyrics().getLineCount());
        LyricsServer.Request request = last();
        assertEquals("GET /api/GetSongTextData.php", request.method + " " + request.path);
        assertEquals("10", request.params.get("terminalType"));
        // clientAppId is sent even when it is empty, while userId must carry a value.
        assertEquals("", request.params.get("clientAppId"));
        assertFalse(request.params.get("userId").isEmpty());
    }

    @Test
    public void aLyricsRequestReachesTheServer() throws Exception {
        // The request succeeds with a null result, which run() reports as "no result".
        assertEquals("no result", run(RequestType.WISH, track("Northbound", "Maya Stone", "Paper Skies", "1500")));
        LyricsServer.Request request = last();
        assertEquals("POST /api/InsertLyricsRequest.php", request.method + " " + request.path);
        assertEquals("Northbound", request.params.get("key_title"));
    }

    @Test
    public void listsArePagedByIndexAndMaxCount() throws Exception {
        // Searches by artist only, in lower case, and still finds that artist's two songs.
        Bundle params = track(null, "maya stone", null, null);
        // Index 1 with maxCount 1 returns one song of a total of 2, and it is "Quiet Rooms".
        params.putString("index", "1");
        params.putString("maxCount", "1");
        SongList songs = (SongList) run(RequestType.LYRICS, params);
        assertEquals(2, songs.getTotal());
        assertEquals(1, songs.size());
        assertEquals("Quiet Rooms", songs.get(0).getTitle());

        params = new Bundle();
        params.putString("maxCount", "1");
        // Only a page size is given, and the list holds exactly one artist.
        ArtistList artists = (ArtistList) run(RequestType.ARTISTS, params);
        assertEquals(1, artists.size());
        assertEquals("Maya Stone", artists.get(0).getArtist().artistName);
    }

    @Test
    public void failuresMapToTheAppErrorKinds() throws Exception {
        // A search without any search key is refused with status 00000001.
        assertEquals(131074, ((SpServerError) run(RequestType.LYRICS, new Bundle())).code);

        // Word-synced data that is no XML document.
        restart(folder.getRoot());
        // Header lines of "key: value" come first, then a blank line, then a body whose line
        // element is never closed.
        Files.write(new File(folder.getRoot(), "2001.txt").toPath(),
                "title: Broken\nartist: Nobody\nduration: 1000\nlyricsType: 3\n\n<lyrics><line></lyrics>".getBytes(StandardCharsets.UTF_8));
        Bundle params = track("Broken", null, null, null);
        params.putString("lyricsType", "3");
        assertEquals(196610, ((SpDataError) run(RequestType.LYRICS, params)).code);

        // The server fails (its lyrics folder is gone): HTTP 500.
        restart(new File(folder.getRoot(), "missing"));
        // The same request as above, sent to a server whose lyrics folder does not exist.
        assertEquals(65539, ((SpNetworkError) run(RequestType.LYRICS, params)).code);

        // Nothing answers.
        server.close();
        // The server was closed just above, so nothing listens and the request fails with a
        // different network code.
        assertEquals(65537, ((SpNetworkError) run(RequestType.LYRICS, params)).code);
    }

    /**
     * Closes the current server before starting one on the given folder; later requests and last()
     * use the new one.
     */
    private void restart(File lyrics) throws Exception {
        server.close();
        server = LyricsServer.start(lyrics);
    }

    /**
     * Expects at least one recorded request; on an empty list, get(-1) throws.
     */
    private LyricsServer.Request last() {
        List<LyricsServer.Request> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    /**
     * All four keys are put even when null, so an absent value is still present as a null key.
     */
    private static Bundle track(String title, String artist, String album, String duration) {
        Bundle params = new Bundle();
        params.putString("key_title", title);
        params.putString("key_artist", artist);
        params.putString("key_album", album);
        params.putString("key_duration", duration);
        return params;
    }

    private static Object run(RequestType type, Bundle params) throws Exception {
        return run(new LyricsClient(RuntimeEnvironment.getApplication(), type), params);
    }

    /** Executes the request and runs the main looper until its callback came. */
    private static Object run(LyricsClient client, Bundle params) throws Exception {
        // An atomic reference because the callback may run on another thread; null means no
        // outcome yet, which is why a null result is stored as "no result".
        final AtomicReference<Object> outcome = new AtomicReference<>();
        client.createRequest().execute(params, new LyricsCallback() {
            public void onSuccess(Object result) { outcome.set(result == null ? "no result" : result); }
            public void onDataError(SpDataError error) { outcome.set(error); }
            public void onNetworkError(SpNetworkError error) { outcome.set(error); }
            public void onServerError(SpServerError error) { outcome.set(error); }
            public void onCancel() { outcome.set("cancelled"); }
        });
        // A 20 s real-time limit; the 5 ms sleeps give the background work time between looper
        // runs.
        long end = System.currentTimeMillis() + 20000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more run after the outcome arrives, so tasks posted next to the callback, such as
        // view updates, finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no callback", outcome.get());
        return outcome.get();
    }
}
