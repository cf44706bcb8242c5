package com.prinetra.pj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that reads the cache map stored under FILENAME in the app's files folder and
 * registers it with {@link AudioCacheService#putCache(String, AudioCacheMap)}. The result goes out
 * as a local broadcast, LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and the MERGE_AND_DELETE
 * flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply broadcast.
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
        String action;
        try {
            // Only a successful read reaches putCache, so a missing or broken file leaves the
            // registered maps as they were.
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(filename),
                AudioCacheService.getDefaultCacheSize());
            AudioCacheService.putCache(filename, cache);
            action = "com.prinetra.pj.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other read failures, which answer ERROR.
            action = "com.prinetra.pj.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.prinetra.pj.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        // The flag goes back unchanged so the receiver knows whether to merge the loaded map;
        // absent counts as false.
        result.putExtra("com.prinetra.pj.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.prinetra.pj.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
