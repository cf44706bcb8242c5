/*
 * Drives the Audioplayer screen under Robolectric against a local HTTP server that serves three
 * canned MP3 bodies and answers 404 for the fourth file. Each test installs a four-track playlist
 * whose file source is the server's base URL and launches the activity. It then taps, long-taps or
 * reconfigures the grid and checks the cells, dialogs, info line, toasts and started services.
 * Work the app does off the main thread is awaited by sleeping and idling the main looper, and
 * services the screen starts are run through Host. setUp clears the static current playlist and
 * the broadcast manager so no state carries between tests.
 */
package com.prinetra.pj;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Parallel arrays: the file at index i is served at base plus that name and has TITLES[i] as
     * its title, and grid positions follow this order, so position 0 is the tagged track and 3 the
     * one the server does not know.
     */
    private static final String[] FILES = { "tagged.mp3", "plain.mp3", "empty.mp3", "missing.mp3" };
    private static final String[] TITLES = { "Tagged", "Plain", "Empty", "Missing" };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body for the server's handler; a path not in the map,
     * such as /missing.mp3, gets a 404.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and would otherwise carry over from the previous test;
        // launch() and the saved-file test each install their own.
        PlaylistManager.setCurrentPlaylist(null);
        Host.resetBroadcasts();
        // 300 bytes ending in an ID3v1 tag (genre 8 is Jazz), 300 bytes without one, an empty body
        byte[] tagged = new byte[300];
        // An ID3v1 tag fills the last 128 bytes: 300 - 128 = 172 for the TAG marker, then the
        // title at 172 + 3, the artist at +33 and the album at +63, each a 30-byte field left
        // zero-padded by the new array.
        put(tagged, 172, "TAG");
        put(tagged, 175, "Tagged");
        put(tagged, 205, "Ana Lee");
        // The album's trailing spaces must be trimmed by the app, since the dialog and info line
        // assertions expect the album without them.
        put(tagged, 235, "Dawn   ");
        tagged[299] = 8;
        bodies.put("/tagged.mp3", tagged);
        byte[] plain = new byte[300];
        Arrays.fill(plain, (byte) 'x');
        bodies.put("/plain.mp3", plain);
        bodies.put("/empty.mp3", new byte[0]);
        // Binding to port 0 lets the system pick a free port, which is read back below to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the headers with no body, so the app sees a plain 404 for
                // any unknown track.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // For the empty body -1 is used because a length of 0 would make HttpExchange use
                // chunked encoding instead of an empty response.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stopping with no delay ends the server at once; the next test's setUp starts a new one
        // on a new port.
        server.stop(0);
    }

    @Test
    public void savedPlaylist_isLoadedAndShown() throws Exception {
        // The file is written under the name the screen's load reads, so the load finds it and the
        // playlist is not expanded from resources.
        String path = app.getFileStreamPath("playlist.json").getAbsolutePath();
        new Playlist.PlaylistLoader(playlist()).save(app, path);

        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Runs the services the launch started and delivers their broadcasts, so the grid is
        // filled before the cells are read.
        new Host().runStartedServices();

        assertEquals(Arrays.asList(TITLES), cellTitles(activity));
    }

    @Test
    public void noSavedPlaylist_isExpandedFromResourcesAndSaved() {
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // The cache service is the first one started; peeking leaves it queued so Host still runs
        // it below.
        assertEquals("com.prinetra.pj.AudioCache.action.START",
            shadowOf(app).peekNextStartedService().getAction());
        new Host().runStartedServices();

        // With no saved file, the playlist comes from the resource arrays, its URLs prefixed by
        // the base URL resource, and is then saved to playlist.json.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
            cellTitles(activity));
        assertEquals(app.getString(R.string.playlist_base_url) + "track1.mp3",
            PlaylistManager.getCurrentPlaylist().tracks.get(0).url);
        assertTrue(app.getFileStreamPath("playlist.json").exists());
    }

    @Test
    public void tap_showsTagInfoInDialog2AndMarksTheCell() throws Exception {
        Audioplayer activity = launch();
        tap(activity, 0);
        // Dialog 3 is the progress dialog shown while the tag is fetched; once infoLoaded is set,
        // alert dialog 2 with the tag replaces it as the last shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(3, lastShownDialogId(activity));
        waitFor(() -> activity.infoLoaded);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, lastShownDialogId(activity));
        assertTrue(dialog.isShowing());
        assertEquals("Tagged", shadowOf(dialog).getTitle().toString());
        // The message is the track_info format filled with artist, album, genre and URL, while the
        // track title goes in the dialog title.
        assertEquals(app.getString(R.string.track_info, "Ana Lee", "Dawn", "Jazz", base + "tagged.mp3"),
            shadowOf(dialog).getMessage().toString());
        assertEquals("Tagged \u00b7 Ana Lee \u00b7 Dawn \u00b7 Jazz",
            ((TextView) activity.findViewById(R.id.info_line)).getText().toString());
        // The tapped cell's background color must differ from that of its untapped neighbour.
        assertNotEquals(background(activity, 0), background(activity, 1));

        // a second tap shows its own track in dialog 2, not the first one's
        tap(activity, 1);
        // infoLoaded is already true from the first tap, so the wait keys on dialog 2 being shown
        // again after this tap's progress dialog.
        waitFor(() -> lastShownDialogId(activity) == 2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Plain", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.track_info, "", "", "", base + "plain.mp3"),
            shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trackWithoutTagOrBody_showsTitleAndUrlOnly() throws Exception {
        // no tag in the bytes: TrackInfoCallback with null; no bytes: TrackUpdateTask
        for (int position : new int[] { 1, 2 }) {
            // Each position gets a fresh activity, so infoLoaded and the latest dialog come from
            // this tap alone.
            Audioplayer activity = launch();
            tap(activity, position);
            waitFor(() -> activity.infoLoaded);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, lastShownDialogId(activity));
            assertEquals(TITLES[position], shadowOf(dialog).getTitle().toString());
            // With no tag found, empty artist, album and genre strings fill the format.
            assertEquals(app.getString(R.string.track_info, "", "", "", base + FILES[position]),
                shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void failedFetch_showsToast() throws Exception {
        Audioplayer activity = launch();
        // The server answers 404 for missing.mp3, so the fetch fails.
        tap(activity, 3);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // On failure the progress dialog 3 stays the last shown, and the activity keeps an error
        // message instead of marking the info loaded.
        assertEquals(3, lastShownDialogId(activity));
        assertFalse(activity.infoLoaded);
        assertNotNull(activity.errorMessage);
    }

    @Test
    public void grid_keepsThreeColumnsInPortraitAndTakesMoreInLandscape() {
        assertEquals(3, spanCount(launch()));

        // The qualifiers apply to activities launched after this call; the first launch above used
        // the default portrait configuration.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        // 480 px / 3 = 160 px a column is the target: 800 px fits 5
        Audioplayer activity = launch();
        assertEquals(5, spanCount(activity));
        // attached again, the grid keeps its count
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid detaches and reattaches it, which must not reset the
        // span count to the portrait three.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(5, spanCount(activity));
    }

    @Test
    public void longTap_startsDownload() {
        Audioplayer activity = launch();
        // The launch itself started the cache service; clearing the list makes the next started
        // service the one the long tap starts.
        shadowOf(app).clearStartedServices();
        grid(activity).getChildAt(0).performLongClick();

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.prinetra.pj.AudioCache.action.DOWNLOAD", intent.getAction());
        assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
        // The download source is the track URL, built from the playlist's file source and the file
        // name.
        assertEquals(base + "tagged.mp3", intent.getStringExtra("com.prinetra.pj.extra.FROM_URI"));
    }

    private Playlist playlist() {
        // Builds the four-track playlist from FILES, using TITLES as both titles and descriptions,
        // each typed audio/mpeg; setting fileSource to base makes each track's URL base plus its
        // file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        expander.fileSource = base;
        String[] types = { "audio/mpeg", "audio/mpeg", "audio/mpeg", "audio/mpeg" };
        return expander.expand(FILES, TITLES, TITLES, types).build();
    }

    /** Launches the screen with the test's playlist as the current one. */
    private Audioplayer launch() {
        PlaylistManager.setCurrentPlaylist(playlist());
        return Robolectric.buildActivity(Audioplayer.class).setup().get();
    }

    private static int lastShownDialogId(Audioplayer activity) {
        // Robolectric records the id of the last dialog shown through showDialog(int); the tests
        // read 3 as the progress dialog and 2 as the info dialog.
        return shadowOf(activity).getLastShownDialogId();
    }

    private static RecyclerView grid(Audioplayer activity) {
        return (RecyclerView) activity.findViewById(R.id.grid);
    }

    private static int spanCount(Audioplayer activity) {
        // Idling first runs posted layout work, so the layout manager reflects the current
        // configuration.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    private static List<String> cellTitles(Audioplayer activity) {
        // Reads only the children the RecyclerView has laid out, in child order, and casts each to
        // TextView, so the grid's cells must be TextViews.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static int background(Audioplayer activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the cell's background is a ColorDrawable; only its color is compared between
        // cells.
        return ((ColorDrawable) grid(activity).getChildAt(position).getBackground()).getColor();
    }

    private static void tap(Audioplayer activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // performClick returns true only if a click listener ran, so a cell without one fails
        // here.
        assertTrue(grid(activity).getChildAt(position).performClick());
    }

    /** Idles the main looper until the fetch's result has arrived there, for at most 10 s. */
    private static void waitFor(BooleanSupplier arrived) throws InterruptedException {
        // Sleeping lets the background fetch thread progress, and the idle then runs whatever it
        // posted to the main looper. The deadline is checked before each sleep, so a condition
        // that is never met fails the test after about 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!arrived.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void put(byte[] bytes, int offset, String text) {
        // ASCII gives one byte per character; no terminator is written, since the array starts
        // zeroed.
        byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, bytes, offset, ascii.length);
    }
}
