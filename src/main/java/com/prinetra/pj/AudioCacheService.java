/*
 * Keeps an in-memory audio cache map for the selected cache file and drives helper services
 * through intents. A loader reads cache files, a saver writes them, a downloader fetches items,
 * and an updater patches items that belong to caches other than the selected one. Each helper
 * reports back over local broadcasts, which the four inner receivers turn into status updates on
 * the current map, app-level broadcasts and follow-up work. A static name-to-map table carries
 * maps between the service and those helpers. A count of active download jobs keeps the service in
 * the foreground; when that count drops to zero, unsaved changes are saved and the foreground
 * notification is removed.
 */
package com.prinetra.pj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 오디오 파일 캐시를 관리하는 서비스.
 * 캐시 맵의 저장/로드는 AudioCacheSaver, AudioCacheLoader에, 다운로드는 FileDownloader에 맡기고
 * 그 결과를 로컬 브로드캐스트로 받아 처리한다.
 */

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * External listener that cacheStatusListener calls after sending its STATUS_CHANGE broadcast;
     * when null, only the broadcast goes out.
     */
    private StatusListener statusListener; // 캐시 상태 변화 콜백
    /**
     * Empty means no cache has been selected yet, and selectCache then switches with merging so
     * entries gathered before the first selection survive. Each download request carries this
     * name, so results can be matched back to the cache that started them.
     */
    private String currentFilename = ""; // 현재 선택된 캐시 파일명
    /**
     * Compared with the FILENAME extra of saver results, so only the result of the save in flight
     * is acted on. startSaver uses it to skip a second save of the same file, and it is reset to
     * "" once a result arrives.
     */
    private String savingFilename; // 현재 save중인 파일명
    /**
     * Same role for loads: loadCache skips a file already being loaded, and CANCELLED,
     * FILE_NOT_FOUND and ERROR results count only when their file name matches this one.
     */
    private String loadingFilename; // 현재 load중인 파일명
    /**
     * Read after every saver result: a non-empty value is passed to loadCache and then reset.
     * loadCache also clears it when it starts loading that same name.
     */
    private String queuedFilename = ""; // 나중으로 미뤄진 로드할 파일명
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs with a download in flight. The set is created lazily and set back to null once
     * it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingFiles; // 다운로드가 진행 중인 항목 키들
    /**
     * Incremented once per download start and decremented when that download's result arrives,
     * clamped so it never goes below zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeJobs; // 포그라운드로 실행 중인 작업 수
    private long lastSaveTime = 0; // 마지막 성공적 save 시각(ms)
    /**
     * Copied into lastSaveTime only when the saver reports SAVED for the file being saved.
     */
    private long savingStartTime = 0; // start time (ms) of the save that is running now
    /**
     * Set by the status listener and by completed loads or merges; hasUnsavedChanges is true while
     * this is later than lastSaveTime.
     */
    private long lastChangeTime = 0; // 캐시 상태 변화가 일어날 때마다 기록하는 시각(ms)

    /**
     * The four receivers are created and registered on the local broadcast manager in onCreate,
     * and unregistered and nulled in onDestroy; the null checks keep each one from being
     * registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver; // 캐시 세이버로부터의 결과 리시버
    private AudioCacheLoaderReceiver loaderReceiver; // 캐시 로더로부터의 결과 리시버
    private AudioCacheUpdaterReceiver updaterReceiver; // 캐시 업데이터로부터의 결과 리시버
    private FileDownloaderReceiver downloaderReceiver; // 파일 다운로더의 broadcast 결과를 받는 리시버

    /**
     * Assigned in onCreate. Every broadcast helper and the status listener send through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager; // 서비스 자체의 브로드캐스트 송신을 매니징


    /* 캐시명별 캐시 맵 보관용 */
    private static Map<String, AudioCacheMap> cacheMaps; // 캐시명 -> 캐시 맵의 쌍
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize () { return 1024; } // 캐시 크기 기본값
    /**
     * Stores a map under a cache name, or removes the entry when the map is null. Null or empty
     * names are ignored. The table is created lazily as a ConcurrentHashMap, which rejects null
     * keys and values; that is why both nulls are filtered out first. Because the table is static,
     * entries outlive any one service instance.
     */
    public static void putCache (String cacheName, AudioCacheMap cache) {
        if (cacheName == null || cacheName.length() <= 0) { return; }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) { return; }
        if (cache != null) {
            cacheMaps.put(cacheName, cache);
        } else {
            cacheMaps.remove(cacheName);
        }
    }
    /**
     * Returns null for a null or empty name, for a table not created yet, and for an unknown name.
     */
    public static AudioCacheMap getCache (String cacheName) {
        if (cacheName == null || cacheName.length() <= 0 || cacheMaps == null) { return null; }
        return cacheMaps.get(cacheName);
    }


    /**
     * Being a set, a key added again by both download() and the DOWNLOADING event is stored only
     * once.
     */
    private void addPendingFile (String key) {
        if (pendingFiles == null) { pendingFiles = new ArraySet<String>(); }
        pendingFiles.add(key);
    }

    final boolean isPending (String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    /* 파일 다운로더의 처리결과 리시버 */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader events. visible is true when the event belongs to the cache that is
         * selected now. Otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR are dropped unless
         * the selected map already holds the key. DOWNLOADED is handled for the selected map and
         * is also forwarded to the updater for the other cache.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.prinetra.pj.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is started while "a" is selected, then the user selects "b"; its
            // results still carry "a", so visible is false, and they are acted on here only if map
            // "b" also has that key.
            boolean visible = (cacheName != null && cacheName.equals(currentFilename));

            // Marks the item as downloading, records it as pending and relays the event to the app
            // under the service's own DOWNLOADING action.
            if ("com.prinetra.pj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                if (!visible && !currentCache.hasItem(from)) { return; }

                String path = intent.getStringExtra("com.prinetra.pj.extra.TO_PATH");
                currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                addPendingFile(from);

                Intent i = new Intent();
                i.setAction("com.prinetra.pj.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
                i.putExtra("com.prinetra.pj.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(i);

            } else if ("com.prinetra.pj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Completion is applied to the selected map only when the event is visible or the
                // map has the key; either way the non-visible part further down still runs.
                String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                String path = null;
                if (visible || currentCache.hasItem(from)) {
                    path = intent.getStringExtra("com.prinetra.pj.extra.TO_PATH");

                    currentCache.setDownloaded(from, true);

                    currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);

                    /* 자동 재생 요청이 있으면 PendingIntent를 보낸다 */
                    // For another cache's download the updater's SAVED result sends it instead.
                    if (visible && intent.getBooleanExtra("com.prinetra.pj.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT");
                        if (pi != null) { try { pi.send(); } catch (PendingIntent.CanceledException ce) { } }
                    }

                    // Computed before the key is removed from the pending set; after the removal,
                    // isPending would always return false.
                    boolean wasPending = visible || isPending(from);
                    if (pendingFiles != null) { // pending 속성 제거
                        pendingFiles.remove(from);
                        if (pendingFiles.isEmpty()) { pendingFiles = null; }
                    }

                    broadcastDownloaded(from, path);

                    // Gives back the foreground slot taken in download(). At zero jobs any unsaved
                    // change is saved, and stopForeground(true) also removes the progress
                    // notification.
                    if (wasPending) {
                        /* activeJob 제거 */
                        activeJobs--;
                        if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }
                    }
                }
                /* 현재 캐시가 아닌 다른 캐시의 항목이면 AudioCacheUpdater에게 부탁하도록 한다. */
                if (!visible) {
                    path = intent.getStringExtra("com.prinetra.pj.extra.TO_PATH");
                    if (cacheName != null && cacheName.length() > 0 &&
                            from != null && from.length() > 0 &&
                            path != null && path.length() > 0) {
                        Intent i = new Intent("com.prinetra.pj.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) { i.putExtras(intent.getExtras()); }
                        i.putExtra("com.prinetra.pj.extra.AUDIO_CACHE_FILENAME", cacheName);
                        i.putExtra("com.prinetra.pj.extra.KEY", from);
                        i.putExtra("com.prinetra.pj.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }

            } else if ("com.prinetra.pj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only as a notification; nothing is broadcast to the app.
                String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                if (!visible && !currentCache.hasItem(from)) { return; }

                long downloadedSize = intent.getLongExtra("com.prinetra.pj.extra.PROGRESS_BYTES", 0);
                long totalSize = intent.getLongExtra("com.prinetra.pj.extra.TOTAL_BYTES", 0);

                String fileInfo = "";
                String toPath = intent.getStringExtra("com.prinetra.pj.extra.TO_PATH");
                if (toPath != null) {
                    // Keeps only the last path segment as the notification text, e.g.
                    // "/data/files/a.mp3" gives "a.mp3". A backslash is tried only when there is
                    // no slash, and a path with neither is shown whole.
                    int pos = toPath.lastIndexOf('/');
                    if (pos < 0) { pos = toPath.lastIndexOf('\\'); }
                    if (pos >= 0) {
                        fileInfo = toPath.substring(pos + 1);
                    } else {
                        fileInfo = toPath; // 슬래시나 역슬래시 등이 없을 경우
                    }
                }
                // Uses the shared builder and the same id as the foreground notification, so the
                // foreground notification itself shows the progress. The byte counts are narrowed
                // to int for setProgress.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileInfo)
                        .setProgress((int)totalSize, (int)downloadedSize, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.prinetra.pj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download keeps its entry in the map with CANCELLED status; it only
                // leaves the pending set and gives back its foreground slot.
                String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                if (!visible && !currentCache.hasItem(from)) { return; }

                currentCache.setStatus(from, CacheItem.Status.CANCELLED);

                boolean wasPending = visible || isPending(from);
                if (pendingFiles != null) { // pending 속성 제거
                    pendingFiles.remove(from);
                    if (pendingFiles.isEmpty()) { pendingFiles = null; }
                }

                if (wasPending) {
                    /* activeJob 제거 */
                    activeJobs--;
                    if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }
                }

            } else if ("com.prinetra.pj.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                if (!visible && !currentCache.hasItem(from)) { return; }

                currentCache.setStatus(from, CacheItem.Status.ERROR);

                // A specific downloader message goes out without a FILE extra; otherwise the
                // generic error broadcast goes out with an empty FILE extra.
                String message = intent.getStringExtra("com.prinetra.pj.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) { // 메시지 있으면 해당 메시지 보내기
                    Intent i = new Intent();
                    i.setAction("com.prinetra.pj.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.prinetra.pj.extra.ERROR_MESSAGE", message);
                    broadcastManager.sendBroadcast(i);
                } else { // 일반 메시지만
                    broadcastError();
                }

                // Same pending release as for a completed download, so a failed download also
                // frees its foreground slot.
                boolean wasPending = visible || isPending(from);
                if (pendingFiles != null) { // pending 속성 제거
                    pendingFiles.remove(from);
                    if (pendingFiles.isEmpty()) { pendingFiles = null; }
                }

                if (wasPending) {
                    /* activeJob 제거 */
                    activeJobs--;
                    if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }
                }

            }
        }
    }

    /* 캐시 세이버의 결과 리시버 */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Saver results for any file other than savingFilename are ignored; this covers a result
         * that arrives after a newer save was started. Every accepted outcome, success, cancel or
         * error, clears savingFilename and then starts any queued load.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinetra.pj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the saver ran are not in the file, so they stay unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = ""; // clear the cache file name to be saved
                    // 대기 중인 '로딩'이 있다면 처리한다!!
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache already clears queuedFilename when it starts that same file;
                        // the reset here also covers the case where loadCache returned early
                        // because the file was already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinetra.pj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = ""; // clear the cache file name to be saved
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinetra.pj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = ""; // clear the cache file name to be saved

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /* 캐시 로더의 결과 리시버 */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Serves two kinds of load. Merge-and-delete loads come from mergeAndDeleteCache and fold
         * another cache file into the current one. Ordinary loads come from switchCache and
         * loadCache and are accepted only for the currently selected file name.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinetra.pj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The loaded map is looked up in the static table by its own file name. If it
                    // is missing there, nothing is merged and nothing is broadcast.
                    if (intent.getBooleanExtra("com.prinetra.pj.extra.MERGE_AND_DELETE", false)) {
                        // 불러온 캐시를 현재 캐시에 합치고 캐시 파일은 삭제한다
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = cacheStatusListener;

                                    // The current map's entries are merged into the loaded map.
                                    // The loaded map then becomes current and is published under
                                    // the current file name, so from this point it stands for the
                                    // selected cache.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    AudioCacheService.putCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted in the background
                                // and the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the file as not found makes mergeAndDeleteCache skip it
                                // from now on. The table entry under the old name is removed
                                // because the map is now held under currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Setting lastChangeTime makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it out under the current file name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merging on, entries recorded in the placeholder map while the file
                        // was loading are folded into the loaded map. When the table holds an
                        // entry for the name, switchCache takes its branch that starts no further
                        // load.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) { queuedFilename = ""; }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = ""; // clear the cache file name to be loaded
                    }
                }
            } else if ("com.prinetra.pj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load counts only when it matches the load in flight;
                // merge-and-delete loads never set loadingFilename.
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = ""; // clear the cache file name to be loaded
                }
            } else if ("com.prinetra.pj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                // For a merge-and-delete request the missing file is recorded so it is not tried
                // again. Ordinary loads report a generic error instead.
                if (intent.getBooleanExtra("com.prinetra.pj.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; // clear the cache file name to be loaded
                }
            } else if ("com.prinetra.pj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast; only an
                // error for the load in flight is reported.
                if (!intent.getBooleanExtra("com.prinetra.pj.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = ""; // clear the cache file name to be loaded
                    }
                }
            }
        }
    }

    /* 캐시 업데이터의 결과 리시버 */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives results of updates to caches other than the selected one, which the DOWNLOADED
         * branch hands to the updater. Autoplay for such downloads is started here.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinetra.pj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.prinetra.pj.extra.KEY");
                if (from == null || from.length() <= 0) { return; }

                String path = intent.getStringExtra("com.prinetra.pj.extra.PATH");

                /* 자동 재생 요청이 있으면 PendingIntent를 보낸다 */
                if (intent.getBooleanExtra("com.prinetra.pj.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT");
                    if (pi != null) { try { pi.send(); } catch (PendingIntent.CanceledException ce) { } }
                }

                // The pending check keeps a job from being counted down twice. Example: a download
                // started under cache "a" finishes after "b" is selected and "b" lacks the key;
                // the DOWNLOADED branch skips its pending release, the key is still pending, and
                // the slot is freed here. If that branch already released the key, only the
                // broadcast is sent.
                if (isPending(from)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(from);
                        if (pendingFiles.isEmpty()) { pendingFiles = null; }
                    }

                    broadcastDownloaded(from, path);

                    /* activeJob 제거 */
                    activeJobs--;
                    if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }
                } else {
                    broadcastDownloaded(from, path);
                }

            } else if ("com.prinetra.pj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.prinetra.pj.extra.KEY");
                if (from == null || from.length() <= 0) { return; }
                // Keys no longer pending were already released by the downloader receiver, so a
                // cancelled update changes nothing here.
                if (!isPending(from)) { return; }

                if (pendingFiles != null) {
                    pendingFiles.remove(from);
                    if (pendingFiles.isEmpty()) { pendingFiles = null; }
                }

                /* activeJob 제거 */
                activeJobs--;
                if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }

            } else if ("com.prinetra.pj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.prinetra.pj.extra.KEY");
                if (from == null || from.length() <= 0) { return; }
                // Same guard for update errors; no error broadcast is sent for them.
                if (!isPending(from)) { return; }

                if (pendingFiles != null) {
                    pendingFiles.remove(from);
                    if (pendingFiles.isEmpty()) { pendingFiles = null; }
                }

                /* activeJob 제거 */
                activeJobs--;
                if (activeJobs <= 0) { activeJobs = 0; saveIfChanged(); stopForeground(true); }

            }
        }
    }



    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself are
     * reported to the app. A failed delete is sent as an error message with the file path. Because
     * field initializers run in textual order, this is already set when currentCache is built
     * below.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) { // 성공하면.. 삭제되었음을 브로드캐스트
                broadcastDeleted(key, path);
            } else { // 실패하면 오류 브로드캐스트
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the service object is constructed, before onCreate. cacheStatusListener is
     * declared after this field and is still null at that moment, which is why onCreate attaches
     * it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback); // 현재 사용 중인 '메모리상의' 캐시 맵
    /**
     * Only records the time of the change and reports it; saving is left to saveIfChanged, which
     * runs when the last download job ends, on destroy, and for SAVE_CACHE requests with
     * ONLY_IF_CHANGED.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // 변화 시점만 기록해둔다. 실제 저장은 나중에 수행한다.
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.prinetra.pj.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.prinetra.pj.extra.STATUS", status.name());
            i.putExtra("com.prinetra.pj.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Writes the flag "notfound_" + file name into the private "AudioCacheService" preferences,
     * which mergeAndDeleteCache reads before it starts a merge load. apply() writes to disk in the
     * background. The method is static and takes its Context as a parameter.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }


    /**
     * Sent both for downloads into the selected map and, through the updater receiver, for
     * downloads saved into another cache.
     */
    final void broadcastDownloaded (String from, String to) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
        i.putExtra("com.prinetra.pj.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, this names the affected key in the FILE extra.
     */
    final void broadcastErrorMessage (String from, String message) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.ERROR_MESSAGE", message);
        i.putExtra("com.prinetra.pj.extra.FILE", from);
        broadcastManager.sendBroadcast(i);
    }


    // 같은 파일을 이미 저장 중이면 다시 저장하지 않는다.
    private void startSaver (String filename, AudioCacheMap cache) {
        // Publishes the map in the static table under the file name before starting the saver, so
        // the map to write can be found by that name. Starting a save of a different file while
        // one runs replaces savingFilename, and the earlier save's result is then ignored.
        if (filename == null || filename.length() <= 0) { return; }
        if (cache == null) { return; }
        if (filename.equals(savingFilename)) { return; }

        Intent i = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.putCache(filename, cache);
        i.putExtra("com.prinetra.pj.extra.FILENAME", filename);

        savingFilename = filename; // the cache file name to be saved
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    // 캐시를 선택한다. 메모리에 없으면 빈 캐시를 만들고 로더를 구동한다.
    // merged: 현재 캐시를 불러온 맵에 합친다
    private void switchCache (String filename, boolean merged) {
        // Example: nothing is selected and the initial map holds some downloads; selecting "x"
        // with no table entry builds a fresh map, merges those downloads into it, publishes it as
        // "x" and starts loading "x".
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (merged && previousCache != null) { currentCache.merge(previousCache); }
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, currentCache);

            loadCache(filename);

        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;
            if (merged && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches once the switch is done; download requests and the loader's LOADED
        // check read this name.
        currentFilename = filename;
    }

    private void saveCache (String filename) { // 현재(current) 캐시를 저장함
        startSaver(filename, currentCache);
    }
    /**
     * Uses the selected file name; startSaver returns at once when that name is empty, so nothing
     * is saved before a cache is selected.
     */
    private void saveIfChanged () { // 저장 필요한 변화가 있었으면 저장함
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void broadcastLoaded (String filename) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by download() instead of starting the downloader when the item is marked downloaded and
     * its file exists.
     */
    private void broadcastAlreadyInCache (String from, String to) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
        i.putExtra("com.prinetra.pj.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved (String filename) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled (String filename) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is available.
     */
    final void broadcastError () {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted (String from, String to) {
        Intent i = new Intent();
        i.setAction("com.prinetra.pj.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
        i.putExtra("com.prinetra.pj.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }


    /**
     * Both times start at 0, so no save is needed until the first change is recorded.
     */
    private boolean hasUnsavedChanges () {
        // 마지막 저장 이후에 상태 변화가 있었는지
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A repeat request for the file already loading is ignored. The loader is started as a plain
     * service, while the saver and updater are started as foreground services.
     */
    final void loadCache (String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFilename)) { return; }

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.prinetra.pj.extra.FILENAME", filename);
        loadingFilename = filename; // the cache file name to be loaded
        startService(i);
        if (filename.equals(queuedFilename)) { queuedFilename = ""; }
    }


    /**
     * Built once and reused. Its channel id matches the channel created in onCreate. The PROGRESS
     * handler changes text and progress on this same builder, so download() resets the text to ""
     * before posting.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true) // cancelable if false
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one job. Calling startForeground again with the same id replaces the
     * notification that is already shown.
     */
    private void startForegroundNotification (Notification notification) {
        activeJobs++;

        startForeground(R.id.audio_download_notification, notification);
    }



    /* 서비스 바인딩 */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /* 서비스 라이프 사이클 */

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the receivers registered below and the status listener depend on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id must equal the one the
        // builder uses; low importance and no lights, vibration, badge or lock-screen display keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map so that the service always starts with
        // its own writable map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached here because the listener field is initialized after currentCache.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinetra.pj.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prinetra.pj.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prinetra.pj.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prinetra.pj.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinetra.pj.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinetra.pj.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Registration resets the save tracking so no result left over from an earlier
                // instance is expected; loads are reset the same way below.
                savingFilename = ""; // clear the cache file name to be saved
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinetra.pj.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prinetra.pj.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFilename = ""; // clear the cache file name to be loaded
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinetra.pj.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prinetra.pj.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action. START and SET_ITEM do no work. START_NOT_STICKY means the system
        // does not restart the service on its own after killing it.
        String action = intent.getAction();
        if (action.equals("com.prinetra.pj.AudioCache.action.START")) { // 시동. 아직은 아무것도 없음

        } else if (action.equals("com.prinetra.pj.AudioCache.action.SAVE_CACHE")) { // 현재 캐시 저장(save)
            String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
            // Falls back to the selected file when no name is given; if both are empty, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save runs only when a change came after the last successful
            // save.
            if (intent.getBooleanExtra("com.prinetra.pj.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) { saveCache(filename); }
            } else {
                saveCache(filename);
            }

        } else if (action.equals("com.prinetra.pj.AudioCache.action.LOAD_CACHE")) { // 캐시 불러오기(load)
            String filename = intent.getStringExtra("com.prinetra.pj.extra.FILENAME");
            // Same fallback for loads; loadCache returns early on an empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);

        } else if (action.equals("com.prinetra.pj.AudioCache.action.SET_ITEM")) {} else if (action.equals("com.prinetra.pj.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinetra.pj.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.prinetra.pj.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.prinetra.pj.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.prinetra.pj.extra.FROM_URI");
            deleteCache(from);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper result arrives during teardown.
        // saveIfChanged still reads currentCache, so it runs before the map is dropped; the saver
        // is a separate service and finds the map in the static table. Detaching the callbacks
        // stops a map left in that table from calling back into this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = ""; // clear the cache file name to be saved
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = ""; // clear the cache file name to be loaded
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* AudioCacheApi의 실제 구현부분 : 사용자가 실제로 접근하는 부분 */

    @Override
    public void selectCache(String filename) {
        // Selecting the cache that is already selected does nothing. With no previous selection
        // the switch merges, keeping earlier entries; otherwise the old map is published and saved
        // under its own name first and the switch does not merge. Example: with "a" selected,
        // selecting "b" saves "a", then loads or adopts "b".
        if (filename.length() <= 0) { return ; }
        if (currentCache != null) {
            if (filename.equals(currentFilename)) { return; }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // 선택 전에 기존 캐시를 저장해둔다
            putCache(currentFilename, currentCache);
            saveCache(currentFilename);
        }
        switchCache(filename, false);
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // After onDestroy the map is null, and callers get an empty item rather than null.
        if (currentCache == null) {
            return CacheItem.empty();
        }
        return currentCache.getItem(key);
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache == null) { return ""; }
        return currentCache.getDirectory();
    }

    @Override
    public boolean hasItem(String key) {
        if (currentCache == null) { return false; }
        return currentCache.hasItem(key);
    }

    public boolean isDownloaded(String key) {
        if (currentCache == null) { return false; }
        return currentCache.isDownloaded(key);
    }

    @Override
    public void mergeAndDeleteCache(String filename) {
        // Skips files already recorded as not found, and the selected file itself. The load
        // request carries MERGE_AND_DELETE and does not touch loadingFilename, so its results go
        // to the loader receiver's merge branch and do not disturb an ordinary load in flight.
        if (filename.length() <= 0) { return; }
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // 이미 없는 것으로 기록된 파일이나 현재 캐시는 병합하지 않는다
        if (!notFound && !filename.equals(currentFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.prinetra.pj.extra.FILENAME", filename);
            i.putExtra("com.prinetra.pj.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    @Override
    public boolean downloadItem(String from) { return download(from, false, false, null); }

    // overwrite가 false이고 이미 받아진 파일이 있으면 다시 받지 않는다.
    @Override
    public boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A key already pending counts as success before any other check. The method returns true
        // when a download is running, has been started, or the file is already present, and false
        // when there is no map, the key is empty, or the device is offline.
        if (isPending(from)) { return true; }

        if (currentCache == null) { return false; }
        if (from == null || from.length() <= 0) { return false; }
        // When the item is marked downloaded but its file is gone, the code falls through and
        // downloads it again.
        if (!overwrite && currentCache.isDownloaded(from)) {
            String path = currentCache.getPath(from);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(from, CacheItem.Status.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        if (!NetworkUtil.isOnline()) {
            return false;
        }
        // QUEUED is set before the downloader starts, which lets cancelDownload act on the item
        // right away.
        currentCache.setStatus(from, CacheItem.Status.QUEUED);

        // Creates the cache directory when it does not exist; the result of mkdirs is not checked.
        new File(currentCache.getDirectory()).mkdirs();

        String to = currentCache.allocatePath(from);
        currentCache.setPath(from, to);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
        i.putExtra("com.prinetra.pj.extra.TO_PATH", currentCache.getPath(from));
        i.putExtra("com.prinetra.pj.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.prinetra.pj.extra.AUTOPLAY", autoPlay);
        // The selected cache name travels with the request so the receivers can tell whether a
        // result is visible or belongs to another cache.
        i.putExtra("com.prinetra.pj.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.prinetra.pj.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            i.putExtra("com.prinetra.pj.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        i.putExtra("com.prinetra.pj.extra.OVERWRITE", false);
        ArrayList<String> types = new ArrayList<String>();
        types.add("text/html"); // text/html 응답은 받지 않는다
        i.putStringArrayListExtra("com.prinetra.pj.extra.UNACCEPTABLE_MIME_TYPES", types);

        // The foreground slot is taken only here, where the downloader is started: only the
        // result of this download gives the slot back.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(i);

        // Recorded as pending after the start; the later DOWNLOADING event adds the same key
        // again, which the set ignores.
        addPendingFile(from);
        return true;
    }

    @Override
    public void cancelDownload(String from) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
        // broadcast, which marks the item and frees its slot.
        if (currentCache == null) { return; }
        if (from == null || from.length() <= 0) { return; }

        CacheItem.Status status = currentCache.getStatus(from);
        if (!(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)) {
            return; // 다운로드/큐잉 상태가 아니면 취소할 것이 없음
        }

        Intent i = new Intent("com.prinetra.pj.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        i.putExtra("com.prinetra.pj.extra.FROM_URI", from);
        i.putExtra("com.prinetra.pj.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.prinetra.pj.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(i);
    }

    @Override
    public boolean deleteCache(String from) {
        if (currentCache == null) { return false; }
        if (from == null || from.length() <= 0) { return false; }
        if (!NetworkUtil.isOnline()) { return false; }
        if (currentCache.isDownloaded(from)) {
            final String path = currentCache.getPath(from);
            final String key = from;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Runs after the background delete finishes: on success the item goes
                            // back to not downloaded and READY and a DELETED broadcast is sent,
                            // otherwise an error message with the path is sent.
                            if (result) {
                                currentCache.setDownloaded(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // 파일이 없으면 상태만 되돌린다
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Like the setters below, this forwards to the current map and does nothing when no map
     * exists.
     */
    @Override
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, flag);
        }
    }

    @Override
    public String getFilePath(String key) {
        if (currentCache == null) { return ""; }
        return currentCache.getPath(key);
    }

    @Override
    public String getItemKey(String path) {
        if (currentCache == null) { return ""; }
        return currentCache.getKey(path);
    }

    @Override
    public void setItemState(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public void setItemPositionState(String key, int play, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setPositionAndStatus(key, play, status);
        }
    }
    @Override
    public void setItemPosition(String key, int play) {
        if (currentCache != null) {
            currentCache.setPosition(key, play);
        }
    }
}
