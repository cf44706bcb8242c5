package com.prinetra.pj;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that downloads files one intent at a time on its worker thread. A download
 * intent (no action) fetches FROM_URI with a GET that sends ACCEPT_HEADER and writes the body to
 * TO_PATH. Results go out as local broadcasts: DOWNLOADING, PROGRESS while writing, then
 * DOWNLOADED, CANCELLED or ERROR; each carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.prinetra.pj.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.prinetra.pj.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.prinetra.pj.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.prinetra.pj.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.prinetra.pj.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.prinetra.pj.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.prinetra.pj.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.prinetra.pj.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prinetra.pj.extra.AUDIO_CACHE_FILENAME";
    /**
     * When a download or cancel was requested; a cancel stops every download of the same URI
     * requested at or before it.
     */
    private static final String EXTRA_TIMESTAMP = "com.prinetra.pj.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.prinetra.pj.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.prinetra.pj.extra.AUTOPLAY_INTENT";

    /**
     * PROGRESS goes out at most this often (ms), as it feeds a notification.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * URI -> time of its latest cancel. Written from onStartCommand on the main thread and read on
     * the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread, because onHandleIntent runs only after the current
            // download finishes. The cancel intent is still queued and reaches onHandleIntent,
            // where it is ignored.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // A later cancel replaces the earlier time. Without a timestamp the current time
                // is used, so it stops every download of the URI already requested.
                cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return <code>true</code> when the URI was cancelled at or after the time the download was
     * requested
     */
    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // Equal times count as cancelled. A download without a timestamp gets 0, so any cancel
        // ever stored for its URI stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // only a download intent has no action
        if (intent == null || intent.getAction() != null) {
            return;
        }

        String from = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before connecting, so a cancelled request never reaches the server.
        if (isCancelled(from, timestamp)) {
            send(intent, BROADCAST_CANCELLED);
            return;
        }
        send(intent, BROADCAST_DOWNLOADING);

        // TO_PATH must be set: a null path throws before the try, and no result is broadcast.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.prinetra.pj.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any code outside 200 to 299 is an error, including a redirect that was not followed.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + ": " + from);
                return;
            }
            // the media type without parameters, e.g. "text/html; charset=utf-8" gives "text/html"
            String type = connection.getContentType();
            ArrayList<String> unacceptable
                = intent.getStringArrayListExtra("com.prinetra.pj.extra.UNACCEPTABLE_MIME_TYPES");
            // The list must hold lower-case types. With no list or no Content-Type, every type is
            // accepted.
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type + ": " + from);
                return;
            }

            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long written = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // a cancel that arrives meanwhile stops the transfer and removes the partial file
                    if (isCancelled(from, timestamp)) {
                        // Closed before delete so the file can be removed; the finally closes it a
                        // second time, which FileOutputStream allows.
                        out.close();
                        file.delete();
                        send(intent, BROADCAST_CANCELLED);
                        return;
                    }
                    // The check comes before the write, so the chunk read last is never written.
                    out.write(buffer, 0, count);
                    written += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result(intent, BROADCAST_PROGRESS);
                        progress.putExtra("com.prinetra.pj.extra.PROGRESS_BYTES", written);
                        progress.putExtra("com.prinetra.pj.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // DOWNLOADED is sent only after both streams are closed, so the file is complete when
            // receivers see it.
            Intent downloaded = result(intent, BROADCAST_DOWNLOADED);
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // AUTOPLAY and its PendingIntent go out only on DOWNLOADED, never on the other
            // results.
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed on any I/O error, including one raised while opening or
            // closing.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast of the given action for the download intent, with FROM_URI, TO_PATH and
    // AUDIO_CACHE_FILENAME.
    private static Intent result(Intent download, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Only a receiver whose filter lists CATEGORY_DEFAULT matches these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, download.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, download.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent download, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(download, action));
    }

    private void sendError(Intent download, String message) {
        Intent intent = result(download, BROADCAST_ERROR);
        intent.putExtra("com.prinetra.pj.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
