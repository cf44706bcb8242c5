package com.prinetra.pj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that writes the cache map registered under FILENAME
 * ({@link AudioCacheService#getCache(String)}) to the file of that name in the app's files
 * folder. The result goes out as a local broadcast, SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This differs from AudioCacheUpdater's 2, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
        // This is null when no map is registered under the name, which answers ERROR without
        // writing.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.prinetra.pj.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                // write holds the map's lock, so setters on other threads wait until the file is
                // written.
                cache.write(getFileStreamPath(filename));
                // The action becomes SAVED only after write returns.
                action = "com.prinetra.pj.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
