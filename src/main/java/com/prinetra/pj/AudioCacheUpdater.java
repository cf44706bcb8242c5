package com.prinetra.pj;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that records a finished download in a cache other than the current one.
 * Action SET_DOWNLOADED: in the cache named AUDIO_CACHE_FILENAME (the registered map, else the one
 * stored in its file, else a new one) KEY gets the file PATH, downloaded and DOWNLOADED, and the
 * cache is written to its file. The result goes out as a local broadcast: SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT as given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED
        = "com.prinetra.pj.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * This differs from AudioCacheSaver's 1, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no reply broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.prinetra.pj.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinetra.pj.extra.KEY");
        String path = intent.getStringExtra("com.prinetra.pj.extra.PATH");

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is set before the try, so an ERROR reply carries it too.
        result.putExtra("com.prinetra.pj.extra.KEY", key);
        try {
            File file = getFileStreamPath(filename);
            // A registered map gets the update itself, so it and its file stay in step.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // An unreadable file answers ERROR and is not replaced. Only a missing file
                    // starts a new map.
                    cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // The new map is only written to its file and is not registered.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and downloaded flag are set before the status, so a status listener called by
            // setStatus sees the item complete.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);

            result.setAction("com.prinetra.pj.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.prinetra.pj.extra.PATH", path);
            result.putExtra("com.prinetra.pj.extra.AUTOPLAY",
                intent.getBooleanExtra("com.prinetra.pj.extra.AUTOPLAY", false));
            result.putExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.prinetra.pj.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
