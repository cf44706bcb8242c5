package com.prinetra.pj;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as Android drives it: started by intent or bound, the services it starts run
 * by the {@link Host}, FileDownloader fetching from an HTTP server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.prinetra.pj.";
    /**
     * Audio bodies are this many zero bytes, checked against the length of the downloaded file.
     */
    private static final int AUDIO_SIZE = 20000;

    private final List<Intent> events = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile, as the server handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private final String token = Long.toString(System.nanoTime()); // cache maps are static: own names
    private Context app;
    private HttpServer server;
    private String base;
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // .html paths get an HTML body and type, for the test that the download is refused.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes("UTF-8") : new byte[AUDIO_SIZE];
            // The charset parameter checks that only the media type is compared.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        Host.resetBroadcasts();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleteTask's work at once
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Without this category, broadcasts carrying CATEGORY_DEFAULT would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects every broadcast in arrival order; last() relies on that order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        host = new Host();
        startCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only files named with this run's token are removed, so other files in the cache
        // directory stay.
        for (File file : new File(service.getCacheDirectory()).listFiles()) {
            if (file.getName().contains(token)) {
                file.delete();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding hands back the service instance itself through ServiceBinder.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        host.put(controller);
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * The latest event of that type, or null when none came.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : events) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() {
        String url = base + "song-" + token + ".mp3";
        assertTrue(service.downloadItem(url));
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification()); // "Downloading"
        host.runStartedServices();

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals(AUDIO_SIZE, new File(path).length());
        assertEquals("audio/*", accept);
        // Key and file path map both ways.
        assertEquals(url, service.getItemKey(service.getFilePath(url)));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        host.runStartedServices();
        // The second DOWNLOAD is answered from the cache, so the server saw only one request.
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests.get());
        // no foreground slot is taken when nothing is downloaded
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());

        // The deletion is checked at once, which works because FileDeleteTask runs on the
        // overridden executor.
        assertTrue(service.deleteCache(url));
        host.runStartedServices();
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void cancelStopsOnlyDownloadsRequestedBeforeIt() throws InterruptedException {
        String url = base + "cancelled-" + token + ".mp3";
        service.downloadItem(url);
        // The cancel comes before the services run, so no request reaches the server.
        service.cancelDownload(url);
        host.runStartedServices();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertEquals(0, requests.get());
        assertFalse(new File(service.getFilePath(url)).exists());

        Thread.sleep(2); // a later download
        // The sleep gives this download a later timestamp than the cancel, as equal times still
        // count as cancelled.
        service.downloadItem(url);
        host.runStartedServices();
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlIsRefused() {
        String url = base + "page.html";
        // The .html body is refused for its content type, so no file is left at the item's path.
        service.downloadItem(url);
        host.runStartedServices();
        assertNotNull(last("ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void saveOnlyIfChangedThenSelectLoadsTheFileMergingNewItems() {
        String name = "cache-" + token;
        service.selectCache(name);
        host.runStartedServices(); // no file yet
        // Changes the map, so the first ONLY_IF_CHANGED save writes the file.
        service.setItemPositionState("k", 42, CacheItem.Status.ERROR);
        Intent save = cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        app.startService(save);
        host.runStartedServices();
        assertEquals(name, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(name).exists());
        app.startService(save);
        assertEquals(1, host.runStartedServices()); // unchanged: no saver started

        // a new process: no map in memory
        controller.destroy();
        host.runStartedServices();
        AudioCacheService.putCache(name, null);
        startCacheService();
        service.setItemPosition("before", 3); // collected before any cache was selected
        service.selectCache(name);
        service.setItemPosition("new", 1); // collected while loading
        host.runStartedServices();
        assertEquals(name, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The values saved before the restart come back from the file.
        assertEquals(42, service.getCacheItem("k").position);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("k").status);
        // Items collected before selecting and during the load survive the merge.
        assertTrue(service.hasItem("new") && service.hasItem("before"));

        events.clear();
        // With no FILENAME extra, the loaded name is still the selected cache.
        app.startService(cacheIntent("LOAD_CACHE"));
        host.runStartedServices();
        assertEquals(name, last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void mergeAndDeleteCacheLetsCurrentItemsWinAndRemembersMissingFiles() {
        String a = "a-" + token;
        service.selectCache(a);
        host.runStartedServices();
        service.setItemPosition("both", 10);
        service.setItemPosition("fileOnly", 5);
        // Switching saves the old map under its own name first.
        service.selectCache("b-" + token);
        host.runStartedServices();
        assertEquals(a, last("SAVED").getStringExtra(P + "extra.FILENAME")); // the old map
        service.setItemPosition("both", 20);
        service.setItemPosition("memoryOnly", 1);

        // "both" is 20 in memory and 10 in the file; the value in memory wins.
        service.mergeAndDeleteCache(a);
        host.runStartedServices();
        assertEquals(a, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(20, service.getCacheItem("both").position);
        assertTrue(service.hasItem("fileOnly") && service.hasItem("memoryOnly"));
        // The merged file is deleted afterwards.
        assertFalse(app.getFileStreamPath(a).exists());

        SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // A deleted or missing file is recorded as "notfound_" plus its name, so it is not read
        // again.
        assertTrue(prefs.getBoolean("notfound_" + a, false));
        service.mergeAndDeleteCache("missing-" + token);
        host.runStartedServices();
        assertTrue(prefs.getBoolean("notfound_missing-" + token, false));
        service.mergeAndDeleteCache(a);
        assertEquals(0, host.runStartedServices()); // not tried again
    }

    @Test
    public void downloadFinishingAfterSwitchIsSavedIntoItsOwnCache() throws IOException {
        String a = "old-" + token;
        String url = base + "late-" + token + ".mp3";
        service.selectCache(a);
        host.runStartedServices();
        // A mutability flag is required for a PendingIntent on newer API levels.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        service.download(url, false, true, play);
        // The switch comes before the download runs, so the result must land in cache a, not in
        // the new one.
        service.selectCache("new-" + token);
        host.runStartedServices();

        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath(a), 10).isDownloaded(url));
        assertFalse(service.hasItem(url));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The PendingIntent passed with the download is sent last, after DOWNLOADED.
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void statusChangesAreBroadcastAndEvictionDeletesTheFile() {
        String url = base + "old-" + token + ".mp3";
        service.downloadItem(url);
        host.runStartedServices();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                assertEquals(url, intent.getStringExtra(P + "extra.FILE"));
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        // Exactly these three, in this order, for one successful download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        String path = service.getFilePath(url);
        // Adding as many new keys as the default cache size pushes the downloaded item out of the
        // map.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemPosition(base + i, 0);
        }
        host.runStartedServices();
        assertFalse(service.hasItem(url));
        // Eviction deletes the file too and reports it as DELETED.
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
