package com.prinetra.pj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread; CANCEL is handled on the
 * main thread in onStartCommand so it can reach a job already running.
 */
public class Audioplayer_1590456689_3f1d39d720_PlaylistManager extends IntentService {
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * every caller in the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Every change goes through setStatus, which also writes it to shared preferences so the
     * static status queries can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590456689_3f1d39d720_PlaylistManager() {
        super("Audioplayer_1590456689_3f1d39d720_PlaylistManager");
    }

    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1590456689_3f1d39d720_PlaylistManager.class);
        localIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", paramString);
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        localIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null on cancel, failure, stale data or a thrown exception; the status set here tells
     * those apart for the caller.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localLoader = this.loader;
        Playlist localPlaylist = null;
        if (localLoader != null) {
            PlaylistStatus errorStatus;
            try
            {
                long l = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((!this.loader.isCancelled()) && (!this.loader.isSaved())) {
                    // Age of the stored data. With a max age of 86400000 ms and data written
                    // 90000000 ms ago, the load is refused as STALE.
                    long l2 = l - this.loader.lastUpdated;
                    // A negative age means the stored timestamp is in the future and is treated as
                    // stale too.
                    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
                        setStatus(PlaylistStatus.STALE);
                        return localPlaylist;
                    }
                    localPlaylist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the PLAYLIST_LOADED broadcast goes out from
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
                return localPlaylist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after a caught exception; the success and stale paths return above.
            setStatus(errorStatus);
        }
        return localPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String STATUS_STRING = "STATUS";
        SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager", 0);
        // Without a saved entry the status is UNKNOWN. A stored name that no longer matches an
        // enum constant makes valueOf throw.
        if ((localSharedPreferences != null) && (localSharedPreferences.contains(STATUS_STRING))) {
            playlistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        // A null playlist or an empty or null filename fails at once with ERROR_SAVING and an
        // error broadcast, without touching storage.
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null) {
            return;
        }
        try
        {
            this.loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(paramString);
            return;
        }
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
            return;
        }
    }

    /**
     * The status is kept in memory for broadcasts and persisted with commit(), which writes
     * synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        saveStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        String filenameKey = "com.prinetra.pj.PlaylistManager.extra.FILENAME";
        localIntent.putExtra(filenameKey, paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        String statusKey = "com.prinetra.pj.PlaylistManager.extra.STATUS";
        localIntent.putExtra(statusKey, this.status.name());
        if (paramString1 != null)
        {
            String filenameKey = "com.prinetra.pj.PlaylistManager.extra.FILENAME";
            localIntent.putExtra(filenameKey, paramString1);
        }
        if (paramString2 != null)
        {
            String playlistIdKey = "com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID";
            localIntent.putExtra(playlistIdKey, paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        Playlist localPlaylist = currentPlaylist;
        return localPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramCWrapper)
    {
        return getStatus(paramCWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramCWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramCWrapper);
        if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramCWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramCWrapper);
        if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A save in progress is left to finish, while a load still running or pending is marked
        // cancelled so it stops early.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null)
            {
                if ((this.loader.isSavingInProgress()) || (this.loader.isLoadingInProgress())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null)
        {
            if ((this.expander.isExpanding()) || (this.expander.hasPendingWork())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent paramIntent)
    {
        String action = null;
        String filenameKey = null;
        if (paramIntent != null)
        {
            action = paramIntent.getAction();
            if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // already reports true while validation runs.
                setStatus(PlaylistStatus.LOADING);

                filenameKey = "com.prinetra.pj.PlaylistManager.extra.FILENAME";
                action = paramIntent.getStringExtra(filenameKey);
                String MAX_AGE_MILLISECS_KEY = "com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS";
                // One day in milliseconds is used when the intent has no max-age extra.
                long MAX_AGE_MILLISECS = paramIntent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
                if ((action == null) || ("".equals(action)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(action, null);
                    return;
                }
                Playlist loadedPlaylist;
                loadedPlaylist = loadPlaylist(action, MAX_AGE_MILLISECS);
                // Cancellation wins over a result: even a loaded playlist is dropped and reported
                // as CANCELLED_LOADING.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(action, null);

                    return;
                }

                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // The static current playlist is replaced only on a successful load, just
                        // before PLAYLIST_LOADED is sent.
                        currentPlaylist = loadedPlaylist;
                        localIntent.putExtra(filenameKey, action);
                        String PLAYLIST_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID";
                        localIntent.putExtra(PLAYLIST_ID_KEY, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    return;
                }
                // A null result with no cancellation means not found, stale or failed; the status
                // name in the broadcast tells which.
                Intent localIntent = new Intent();
                localIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                String statusKey = "com.prinetra.pj.PlaylistManager.extra.STATUS";
                localIntent.putExtra(statusKey, this.status.name());
                localIntent.putExtra(filenameKey, action);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            }
        }

        // When the intent is null the action stays null, so none of these branches match and
        // nothing happens.
        if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            String ID = null;
            Playlist result = null;
            boolean SAVE_AFTER_EXPANDING = false;
            if (playlist != null)
            {
                ID = playlist.id;
                String FILES_RES_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.FILES_RES_ID";
                // Resource ids default to 0 when absent; getStringArray on id 0 throws instead of
                // returning an empty array.
                int FILES_RES_ID = paramIntent.getIntExtra(FILES_RES_ID_KEY, 0);
                String TITLES_RES_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.TITLES_RES_ID";
                int TITLES_RES_ID = paramIntent.getIntExtra(TITLES_RES_ID_KEY, 0);
                String DESCRIPTIONS_RES_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                int DESCRIPTIONS_RES_ID = paramIntent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                String TRACK_TYPES_RES_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                int TRACK_TYPES_RES_ID = paramIntent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                String keyFilename = "com.prinetra.pj.PlaylistManager.extra.FILENAME";
                filenameKey = paramIntent.getStringExtra(keyFilename);
                String SAVE_AFTER_EXPANDING_KEY = "com.prinetra.pj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                // Saving after expansion needs both the flag and a non-empty filename; a missing
                // filename stays null and savePlaylist rejects it later.
                if (("".equals(filenameKey)) || (!paramIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false))) {
                    SAVE_AFTER_EXPANDING = false;
                } else {
                    SAVE_AFTER_EXPANDING = true;
                }
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ID);
                    return;
                }
                else if (playlist != null)
                {
                    Resources localResources = getResources();
                    if (localResources != null)
                    {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null)
                        {
                            String[] files = localResources.getStringArray(FILES_RES_ID);
                            String[] names = localResources.getStringArray(TITLES_RES_ID);
                            String[] descriptions = localResources.getStringArray(DESCRIPTIONS_RES_ID);
                            String[] types = localResources.getStringArray(TRACK_TYPES_RES_ID);
                            Playlist.PlaylistExpander localExpander = this.expander;
                            localExpander.fileSource = playlist.fileSource;
                            localExpander.descriptionSource = playlist.descriptionSource;
                            localExpander.titleSource = playlist.titleSource;
                            localExpander.trackTypeSource = playlist.trackTypeSource;
                            result = localExpander.expand(files, names, descriptions, types).build();
                        }
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Checked after the build so that a cancel arriving during expand discards the
            // result.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ID);
                return;
            }
            if (result != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the built result.
                AudioService.onPlaylistExpanded(result);
                if (result != null)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = result;
                    String PLAYLIST_ID_KEY = "com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID";
                    localIntent.putExtra(PLAYLIST_ID_KEY, result.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
                if (SAVE_AFTER_EXPANDING)
                {
                    // A failed save sets its own error status after EXPANDED has already been
                    // broadcast.
                    savePlaylist(result, filenameKey);
                    return;
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, ID);
                return;
            }
        }
        else if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            action = "com.prinetra.pj.PlaylistManager.extra.FILENAME";
            action = paramIntent.getStringExtra(action);
            // Saves whatever playlist the static field currently holds, which may be null and then
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, action);
        }
        else "com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.CANCEL".equals(action);
    }
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        if (paramIntent != null)
        {
            String str = paramIntent.getAction();
            if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.CANCEL".equals(str))
            {
                // The flag stays true for the rest of this instance's life, so later queued LOAD
                // or EXPAND requests are reported as cancelled.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service once queued work drains, and onDestroy then cancels
                // any loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
