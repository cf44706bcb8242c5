/*
 * Exercises the PlaylistManager service's expand, load, save and cancel actions and the statuses
 * it reports. Each test starts explicit intents with startService and lets Host run them. A local
 * receiver registered in setUp collects every result broadcast in arrival order, so a test checks
 * the first or the last one. The status is read back through PlaylistManager.readStatus after each
 * run. One test drives onHandleIntent directly from a worker thread to cancel a load while it is
 * blocked.
 */
package com.prinetra.pj;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built from the service's own prefix, while the extras use the full literal names
     * the service is expected to read.
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.prinetra.pj.PlaylistManager.extra.";

    /**
     * Every received broadcast in arrival order; cleared only where a test needs a fresh list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private String path;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        path = app.getFileStreamPath("playlist.json").getAbsolutePath();
        PlaylistManager.setCurrentPlaylist(null);
        Host.resetBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts
        // carrying the default category would be dropped without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * All intents are started before a new Host runs them, so a CANCEL started alongside an EXPAND
     * reaches the service before the queued expand is worked off; each run also gets new service
     * instances.
     */
    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        new Host().runStartedServices();
    }

    /**
     * An explicit intent naming PlaylistManager, since Host finds the service by the component's
     * class name.
     */
    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, RuntimeEnvironment.getApplication(),
            PlaylistManager.class);
    }

    private Intent expand() {
        // The four resource arrays give three tracks; with SAVE_AFTER_EXPANDING the service saves
        // to path after expanding, which yields the PLAYLIST_SAVED broadcast.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "FILENAME", path).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent last(String name) {
        // Checks the action of the newest broadcast; with none received, the get throws
        // IndexOutOfBoundsException.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        return intent;
    }

    private void setCurrent() {
        // A playlist with id pl, name Mine and no tracks; expanding appends each file name to its
        // file source to form the track URLs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Mine");
        expander.fileSource = "http://host/music/";
        PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private void writeFile(String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        setCurrent();
        run(expand());

        // The first broadcast is the expand and the last the save; the playlist in memory and the
        // saved file both hold three tracks, and track 2's URL is the file source plus track2.mp3.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("pl", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(path, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.tracks.size());
        assertEquals("http://host/music/track2.mp3", playlist.tracks.get(1).url);
        assertEquals("River Song", playlist.tracks.get(1).title);
        assertEquals("Guitar by the water", playlist.tracks.get(1).description);
        assertEquals("audio/mpeg", playlist.tracks.get(1).type);
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
            StandardCharsets.UTF_8)).getJSONArray("tracks").length());
    }

    @Test
    public void loadReadsTheSavedPlaylist() {
        setCurrent();
        // Expanding first writes the file; clearing the current playlist then proves that the
        // name, file source and tracks come back from the file.
        run(expand());
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        run(PlaylistManager.getLoadIntent(app, path));

        assertEquals("pl", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load leaves the status FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", playlist.name);
        assertEquals("http://host/music/", playlist.fileSource);
        assertEquals("Night Drive", playlist.tracks.get(2).title);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // With no file at path, the load reports NOT_FOUND.
        run(PlaylistManager.getLoadIntent(app, path));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // saved a minute ago, but at most ten seconds old is asked for
        writeFile("{\"id\":\"pl\",\"tracks\":[],\"lastUpdated\":" + (System.currentTimeMillis() - 60000) + "}");
        run(PlaylistManager.getLoadIntent(app, path).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // without the age extra a load accepts one day, which a minute is within
        run(action("LOAD").putExtra(EXTRA + "FILENAME", path));
        last("PLAYLIST_LOADED");

        // Truncated JSON still gives a NOT_LOADED broadcast, with ERROR_LOADING, while the empty
        // file name below gives a general ERROR broadcast instead.
        writeFile("{\"id\":");
        run(PlaylistManager.getLoadIntent(app, path));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        run(PlaylistManager.getLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // With no current playlist, expand reports ERROR_EXPANDING, and save reports ERROR_SAVING
        // without creating the file.
        run(expand());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        run(action("SAVE").putExtra(EXTRA + "FILENAME", path));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(path).exists());

        // a playlist but no file name: expanded, not saved
        setCurrent();
        // Putting a null string replaces the file name extra, so the save step after expanding
        // fails.
        run(expand().putExtra(EXTRA + "FILENAME", (String) null));
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAQueuedExpand() {
        setCurrent();
        // Host takes both starts before working off the queue, so the cancel is handled before the
        // expand runs.
        run(expand(), action("CANCEL"));

        // the cancel is reported once, and the status stays cancelled
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("pl", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
        // No tracks were added, so the expand's work never ran.
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsARunningLoadAndTheStatusQueriesFollowIt() throws Exception {
        // a named pipe holds the load inside its read until the test writes the playlist
        assertEquals(0, new ProcessBuilder("mkfifo", path).start().waitFor());
        PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        // Runs the load's onHandleIntent on its own thread, as an IntentService worker would, so
        // the main thread can cancel while the read is blocked.
        Thread worker = new Thread(() -> service.onHandleIntent(PlaylistManager.getLoadIntent(app, path)));
        worker.start();
        // Polls until the load has set LOADING, so the status queries below see a load in
        // progress.
        while (PlaylistManager.readStatus(app) != PlaylistStatus.LOADING) {
            Thread.sleep(10);
        }
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // The cancel arrives through onStartCommand on the test thread while the worker is still
        // blocked in the read.
        service.onStartCommand(action("CANCEL"), 0, 2);
        // Opening the pipe for writing and writing a playlist lets the blocked read finish.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("{\"id\":\"pl\",\"tracks\":[],\"lastUpdated\":1}".getBytes(StandardCharsets.UTF_8));
        }
        worker.join(10000);
        // Idling delivers the broadcasts the worker sent, which arrive through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Although the file was read, the cancel wins: an ERROR broadcast with CANCELLED_LOADING
        // and no current playlist.
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
